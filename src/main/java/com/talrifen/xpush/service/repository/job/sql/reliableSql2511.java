/*
 * Runs the JDBC statements for a push-messaging store: message bodies in t_message, per-user
 * delivery rows in t_user_message, topic subscriptions in t_topic, devices in t_mobile, and send
 * history in t_notification. Delivery rows move through states '0', '1' and '2'; a response from a
 * client either acknowledges a message, moving it from 0 to 1, or sends a receipt, moving it to 2.
 * Most reads go through selectBound, which binds every value as a string and returns rows as lists
 * of strings, so count queries parse their one cell back into a number. The batch writers switch
 * the connection to manual commit, flush in chunks and commit after each chunk, so a failure rolls
 * back only the chunk in flight. The history, device-info and badge-count writers and readers
 * close the connection they are given, while the message, topic and batch-update methods leave it
 * open for the caller.
 */
package com.talrifen.xpush.service.repository.job.sql;

import com.talrifen.xpush.apns.http.ApnsHttpResponse;
import com.talrifen.xpush.apns.http.HttpStatusReason;
import com.talrifen.xpush.apns.type.Result;
import com.talrifen.xpush.apns.type.StatusCode;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.notification.constants.GcmErrorCode;
import com.talrifen.xpush.service.notification.type.ApnsProtocol;
import com.talrifen.xpush.service.notification.type.ApnsResult;
import com.talrifen.xpush.service.notification.type.ApnsResultSet;
import com.talrifen.xpush.service.notification.type.GcmResult;
import com.talrifen.xpush.service.notification.type.GcmResultSet;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;
import com.talrifen.xpush.service.publish.MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService;
import com.talrifen.xpush.service.repository.util.DateUtil;
import com.talrifen.xpush.util.IntArrayUtil;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-statement writes go through executeUpdateStatement, and selectOne goes through
 * selectExecute; neither is declared in this class, so whether they commit or close anything is
 * decided where they are declared, not here.
 */
public class reliableSql2511 extends plainSql implements QuerySet{

	/**
	 * Per-instance logger named after the runtime class, so a subclass logs under its own name;
	 * methods that take a Logger parameter shadow this field and log to the caller's logger
	 * instead.
	 */
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Adds one t_message row with its five values bound as strings; PROJECT_ID and EXPIRATION_DATE
	 * are not in the column list, so they take whatever default the table gives them. Returns the
	 * row count reported by executeUpdateStatement.
	 */
	@Override
	public int insertMessage(final Connection con, final String msgID,
			final String TopicType, final String TopicId, final String msgData,
			final String dateTime) throws SQLException {
		String sql = "insert into t_message( MESSAGE_ID, TOPIC_TYPE, TOPIC_ID, MESSAGE_BODY, REGISTER_DATE) values (?, ?, ?, ?, ?)";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, msgID);
		ps.setString(2, TopicType);
		ps.setString(3, TopicId);
		ps.setString(4, msgData);
		ps.setString(5, dateTime);
		int nRow = this.executeUpdateStatement(con, ps);
		return nRow;
	}
	
	/**
	 * Placeholder order here is project, message, type, id, body, date, while the parameters
	 * arrive with projectID last, so keep each setString index matched to the column list when
	 * editing.
	 */
	@Override
	public int insertMessageWithProjectID(final Connection con, final String msgID,
			final String TopicType, final String TopicId, final String msgData,
			final String dateTime, final String projectID) throws SQLException {
		String sql = "insert into t_message( PROJECT_ID, MESSAGE_ID, TOPIC_TYPE, TOPIC_ID, MESSAGE_BODY, REGISTER_DATE) values (?, ?, ?, ?, ?, ?)";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, projectID);
		ps.setString(2, msgID);
		ps.setString(3, TopicType);
		ps.setString(4, TopicId);
		ps.setString(5, msgData);
		ps.setString(6, dateTime);
		int nRow = this.executeUpdateStatement(con, ps);
		return nRow;
	}

	/**
	 * Stores expirationDate as the string given, without parsing or checking it against dateTime.
	 */
	@Override
	public int insertMessage(final Connection con, final String msgID,
			final String TopicType, final String TopicId, final String msgData,
			final String dateTime, final String expirationDate)
			throws SQLException {

		String sql = "insert into t_message( MESSAGE_ID, TOPIC_TYPE, TOPIC_ID, MESSAGE_BODY, REGISTER_DATE, EXPIRATION_DATE) values (?, ?, ?, ?, ?, ?)";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, msgID);
		ps.setString(2, TopicType);
		ps.setString(3, TopicId);
		ps.setString(4, msgData);
		ps.setString(5, dateTime);
		ps.setString(6, expirationDate);
		int nRow = this.executeUpdateStatement(con, ps);
		return nRow;
	}
	
	/**
	 * Combines the project and expiration forms; projectID binds first and expirationDate last, so
	 * the seven indices follow the column list, not the parameter list.
	 */
	@Override
	public int insertMessageWithProjectID(final Connection con, final String msgID,
			final String TopicType, final String TopicId, final String msgData,
			final String dateTime, final String expirationDate, final String projectID)
			throws SQLException {

		String sql = "insert into t_message( PROJECT_ID, MESSAGE_ID, TOPIC_TYPE, TOPIC_ID, MESSAGE_BODY, REGISTER_DATE, EXPIRATION_DATE) values (?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, projectID);
		ps.setString(2, msgID);
		ps.setString(3, TopicType);
		ps.setString(4, TopicId);
		ps.setString(5, msgData);
		ps.setString(6, dateTime);
		ps.setString(7, expirationDate);
		int nRow = this.executeUpdateStatement(con, ps);
		return nRow;
	}

	/**
	 * Removes only the message body; delivery rows in t_user_message with the same MESSAGE_ID are
	 * not touched here and are removed through deleteTopicMessage.
	 */
	@Override
	public int deleteMessage(final Connection con, final String msgID)
			throws SQLException {
		String sql = "delete from t_message where MESSAGE_ID = ?";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, msgID);
		int nRow = this.executeUpdateStatement(con, ps);
		return nRow;

	}

	/**
	 * Returns the single row [message_id, topic_type, topic_id, message_body] as strings. It
	 * returns null both when no row matches and when more than one does, so a duplicated
	 * MESSAGE_ID reads as missing.
	 */
	@Override
	public List selectMessage(final Connection con, final String msgID)
			throws SQLException {
		String sql = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body from t_message where t_message.message_id=?";
		List<List> list = selectBound(con, sql, msgID);
		if (list != null && list.size() == 1) {
			return list.get(0);
		}
		return null;
	}
	
	/**
	 * Requires both project and message ID to match and adds project_id as a fifth column; the
	 * same null-on-zero-or-many rule applies.
	 */
	@Override
	public List selectMessage(final Connection con, final String msgID,
			final String projectID) throws SQLException {
		String sql = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body, t_message.project_id from t_message where t_message.project_id=? and t_message.message_id=?";

		List<List> list = selectBound(con, sql, projectID, msgID);
		if (list != null && list.size() == 1) {
			return list.get(0);
		}
		return null;
	}
	/**
	 * Lists IDs with REGISTER_DATE at or before date. The comparison is between the stored column
	 * and the string passed, so the caller's date must use the same format for the ordering to
	 * hold. Each element is a one-item row, not a bare string.
	 */
	@Override
	public List<List> selectMessageIDList(final Connection con, final String date)
			throws SQLException {
		String sql = "select message_id from t_message where REGISTER_DATE <=?";
		List<List> list = selectBound(con, sql, date);

		return list;
	}

	/**
	 * Fans a message out to subscribers with one INSERT ... SELECT: every t_topic row for the
	 * topic whose active flag is 'Y' yields a t_user_message row in state '0'. The return is the
	 * number of rows created, e.g. three active subscribers give 3; no subscribers give 0 and
	 * insert nothing.
	 */
	@Override
	public int insertTopicMessage(final Connection con, final String msgID,
			final String topicType, final String topicId) throws SQLException {

		String sql = "insert into t_user_message( USER_ID, MESSAGE_ID, MESSAGE_STATE) select t_topic.USER_ID, ?, '0' from t_topic where t_topic.topic_type = ? and t_topic.topic_id = ? and t_topic.active = ?";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, msgID);
		ps.setString(2, topicType);
		ps.setString(3, topicId);
		ps.setString(4, "Y");

		int nRow = this.executeUpdateStatement(con, ps);

		return nRow;
	}
	/**
	 * Same fan-out inside one project; projectID is bound twice, once as the inserted PROJECT_ID
	 * and once to restrict which t_topic rows are copied.
	 */
	@Override
	public int insertTopicMessageWithProjectID(final Connection con, final String msgID,
			final String topicType, final String topicId, final String projectID) throws SQLException {

		String sql = "insert into t_user_message( PROJECT_ID, USER_ID, MESSAGE_ID, MESSAGE_STATE) select ?, t_topic.USER_ID, ?, '0' from t_topic where t_topic.project_id = ? and t_topic.topic_type = ? and t_topic.topic_id = ? and t_topic.active = ?";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, projectID);
		ps.setString(2, msgID);
		ps.setString(3, projectID);
		ps.setString(4, topicType);
		ps.setString(5, topicId);
		ps.setString(6, "Y");

		int nRow = this.executeUpdateStatement(con, ps);

		return nRow;
	}

	/**
	 * Applies client responses to delivery rows in chunks of about ten. ACKN and RECT go to two
	 * prepared batches, and executeBatch runs and commits both per chunk. Flushes run after
	 * indices 10, 20 and so on, so 25 messages flush as 11, then 10, then the last 4 after the
	 * loop. Returns the joined counts; after a BatchUpdateException it returns the driver's counts
	 * instead; after any other SQLException it returns the last flushed counts, or null if no
	 * flush ran.
	 */
	@Override
	public int[] updateTopicMessage(final Connection con, List<Object> msgList, Logger logger) {
		// The CASE has no ELSE, so in SQL a row whose state is anything but 0, 1 or 2 gets a NULL
		// state; state 2 stays 2, so a late ACKN never undoes a receipt.
		String updateAckn = "update t_user_message set message_state = "
				+ "(case when message_state=0 then 1 " + "when message_state=1 then 1 "
				+ "when message_state=2 then 2 " + "end), " + "check_date=?, received_date=? " + "where user_id=? and message_id=?";
		// Parameters 6 and 7 are always bound to '1' and '0', so a receipt only moves rows still
		// at 0 or 1 to 2; a receipt for a missing or already receipted row counts 0.
		String updateRect = "update t_user_message set message_state =? , check_date=? , receipted_date=?"
				 + " where user_id=? and message_id=? and message_state in (?, ?)";
		PreparedStatement psUpdateACKN = null;
		PreparedStatement psUpdateRECT = null;
		final int msgSize = msgList.size();
		int[] nCount = null;
		// Sized for one count per message, since each ACKN or RECT message adds one statement to
		// exactly one of the two batches.
		int[] result = new int[msgSize];
		try {
			// Manual commit lets executeBatch commit each chunk and lets the catch blocks roll
			// back the chunk in flight; the connection is left in manual-commit mode when the
			// method returns.
			if (con.getAutoCommit()) {
				con.setAutoCommit(false);
			}

			psUpdateACKN = con.prepareStatement(updateAckn);
			psUpdateRECT = con.prepareStatement(updateRect);

			int destIdx = 0;
			boolean check = false;
			for (int i = 0; i < msgSize; i++) {
				// Each element must be a PublishableMessage; anything else throws
				// ClassCastException, which none of the SQLException handlers catch, so it
				// propagates after the statements are closed.
				final XPMessageData msg = ((PublishableMessage) msgList.get(i)).getData();
				String userID = msg.getUserId();
				String msgID = msg.getMessageId();
				Constants.Action action = msg.getAction();

				switch (action) {
				case ACKN:
					// check_date and received_date get the same timestamp, taken separately for
					// each message.
					String dateTime = DateUtil.getDateTime();
					psUpdateACKN.setString(1, dateTime);
					psUpdateACKN.setString(2, dateTime);
					psUpdateACKN.setString(3, userID);
					psUpdateACKN.setString(4, msgID);
					psUpdateACKN.addBatch();

					logger.trace("repositry(" + msg.getSessionId() + ") : action=ACKN, userID=" + userID
							+ ", messageID=" + msgID);

					break;
				case RECT:
					psUpdateRECT.setString(1, "2");
					psUpdateRECT.setString(6, "1");
					psUpdateRECT.setString(7, "0");
					String receiptedTime = DateUtil.getDateTime();
					psUpdateRECT.setString(2, receiptedTime);
					psUpdateRECT.setString(3, receiptedTime);
					psUpdateRECT.setString(4, userID);
					psUpdateRECT.setString(5, msgID);
					psUpdateRECT.addBatch();

					logger.trace("repositry(" + msg.getSessionId() + ") : action=RECT, userID=" + userID
							+ ", msgID=" + msgID);

					break;
				// Any other action adds nothing to either batch, so that message contributes no
				// count to result.
				default:
					logger.warn("Action of Response must be ACKN or RECT.");
					break;
				}

				// A flush happens when i is a nonzero multiple of 10; index 0 never triggers one,
				// so the first chunk holds 11 messages and each later chunk 10.
				if (i != 0 && i % 10 == 0) { // 10개 단위로 executeUpdate
					nCount = executeBatch(con, psUpdateACKN, psUpdateRECT);
					System.arraycopy(nCount, 0, result, destIdx, nCount.length);
					destIdx += nCount.length;

					// check records that the last index itself triggered a flush, e.g. 21 messages
					// flush at i = 20, so nothing is left for the post-loop flush.
					if (msgSize == i + 1) {
						check = true;
					}
				}
			} // end of for

			// Otherwise flush what is left; with an empty list both batches are empty and an empty
			// result is returned.
			if (check == false) {
				// batch size와 list size가 같지 않으면 집계를 해본다.
				nCount = executeBatch(con, psUpdateACKN, psUpdateRECT);
				System.arraycopy(nCount, 0, result, destIdx, nCount.length);
			}

			return result;
		} catch (BatchUpdateException bExp) {
			try {
				con.rollback();
			} catch (SQLException e) {
				logger.error("", e);
			}

			logger.error("", bExp);
			logger.error("SQLState=" + bExp.getSQLState());
			int[] updateCount = bExp.getUpdateCounts();
			return updateCount;
		} catch (SQLException e) {
			try {
				con.rollback();
			} catch (SQLException e1) {
				logger.error("", e1);
			}

			logger.error("", e);
		} finally {
			try {
				if (psUpdateACKN != null) {
					psUpdateACKN.close();
				}

				if (psUpdateRECT != null) {
					psUpdateRECT.close();
				}
			} catch (SQLException e) {
				logger.error("", e);
			}
		}

		return nCount;
	}

	/**
	 * Same as the fixed-chunk form but flushing every batchAtOnceCount messages, and synchronized
	 * on this instance so calls on one instance run one at a time. batchAtOnceCount must be
	 * positive: 0 makes the modulo throw ArithmeticException at i = 1, which no handler here
	 * catches. With batchAtOnceCount 5 and 12 messages the chunks hold 6, 5 and then 1.
	 */
	@Override
	public synchronized int[] updateTopicMessage(final Connection con, List<Object> msgList, Logger logger,
			int batchAtOnceCount) {
		String updateAckn = "update t_user_message set message_state = "
				+ "(case when message_state=0 then 1 " + "when message_state=1 then 1 "
				+ "when message_state=2 then 2 " + "end), " + "check_date=?, received_date=? " + "where user_id=? and message_id=?";
		String updateRect = "update t_user_message set message_state =? , check_date=? , receipted_date=?"
				 + " where user_id=? and message_id=? and message_state in (?, ?)";
		PreparedStatement psUpdateACKN = null;
		PreparedStatement psUpdateRECT = null;
		final int msgSize = msgList.size();
		int[] nCount = null;
		int[] result = new int[msgSize];
		try {
			if (con.getAutoCommit()) {
				con.setAutoCommit(false);
			}

			psUpdateACKN = con.prepareStatement(updateAckn);
			psUpdateRECT = con.prepareStatement(updateRect);

			int destIdx = 0;
			boolean check = false;
			for (int i = 0; i < msgSize; i++) {
				final XPMessageData msg = ((PublishableMessage) msgList.get(i)).getData();
				String userID = msg.getUserId();
				String msgID = msg.getMessageId();

				Constants.Action action = msg.getAction();

				switch (action) {
				case ACKN:
					String dateTime = DateUtil.getDateTime();
					psUpdateACKN.setString(1, dateTime);
					psUpdateACKN.setString(2, dateTime);
					psUpdateACKN.setString(3, userID);
					psUpdateACKN.setString(4, msgID);
					psUpdateACKN.addBatch();

					logger.trace("repositry(" + msg.getSessionId() + ") : ACKN userID=" + userID
							+ ", messageID=" + msgID);
					
					break;
				case RECT:
					psUpdateRECT.setString(1, "2");
					psUpdateRECT.setString(6, "1");
					psUpdateRECT.setString(7, "0");
					String receiptedTime = DateUtil.getDateTime();
					psUpdateRECT.setString(2, receiptedTime);
					psUpdateRECT.setString(3, receiptedTime);
					psUpdateRECT.setString(4, userID);
					psUpdateRECT.setString(5, msgID);
					psUpdateRECT.addBatch();

					logger.trace("repositry(" + msg.getSessionId() + ") : RECT userID=" + userID
							+ ", msgID=" + msgID);

					break;
				default:
					logger.warn("Action of Response must be ACKN or RECT.");
					break;
				}

				// As in the fixed form, index 0 never triggers a flush, so the first chunk holds
				// batchAtOnceCount + 1 messages.
				if (i != 0 && i % batchAtOnceCount == 0) { // batchAtOnceCount 단위로 executeBatch
					nCount = executeBatch(con, psUpdateACKN, psUpdateRECT);
					System.arraycopy(nCount, 0, result, destIdx, nCount.length);
					destIdx += nCount.length;

					if (msgSize == i + 1) {
						check = true;
					}
				}
			} // end of for

			if (check == false) {
				// batch size와 list size가 같지 않으면 집계를 해본다.
				nCount = executeBatch(con, psUpdateACKN, psUpdateRECT);
				System.arraycopy(nCount, 0, result, destIdx, nCount.length);
			}

			return result;
		} catch (BatchUpdateException bExp) {
			try {
				con.rollback();
			} catch (SQLException e) {
				logger.error("", e);
			}

			logger.error("", bExp);
			logger.error("SQLState=" + bExp.getSQLState());
			int[] updateCount = bExp.getUpdateCounts();
			return updateCount;
		} catch (SQLException e) {
			try {
				con.rollback();
			} catch (SQLException e1) {
				logger.error("", e1);
			}

			logger.error("", e);
		} finally {
			try {
				if (psUpdateACKN != null) {
					psUpdateACKN.close();
				}

				if (psUpdateRECT != null) {
					psUpdateRECT.close();
				}
			} catch (SQLException e) {
				logger.error("", e);
			}
		}
		return nCount;
	}
	
	/**
	 * Chooses SQL by publisher type: only
	 * MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService gets statements that also
	 * match project_id. Any other PublishProtocol, including null, since instanceof is false for
	 * null, runs the user-and-message form used by the overloads above. Chunking, commits and
	 * return values follow the same rules in both branches.
	 */
	@Override
	public synchronized int[] updateTopicMessage(final Connection con, List<Object> msgList, Logger logger,
			int batchAtOnceCount, PublishProtocol publishProtocol) {
		
		if (publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService){
			
			String updateAckn_projectID = "update t_user_message set message_state = "
					+ "(case when message_state=0 then 1 " + "when message_state=1 then 1 "
					+ "when message_state=2 then 2 " + "end), " + "check_date=?, received_date=? " + "where project_id=? and user_id=? and message_id=?";
			String updateRect_projectID = "update t_user_message set message_state =? , check_date=? , receipted_date=?"
					 + " where project_id=? and user_id=? and message_id=? and message_state in (?, ?)";
			PreparedStatement psUpdateACKN_projectID = null;
			PreparedStatement psUpdateRECT_projectID = null;
			final int msgSize = msgList.size();
			int[] nCount = null;
			int[] result = new int[msgSize];
			try {
				if (con.getAutoCommit()) {
					con.setAutoCommit(false);
				}

				psUpdateACKN_projectID = con.prepareStatement(updateAckn_projectID);
				psUpdateRECT_projectID = con.prepareStatement(updateRect_projectID);

				int destIdx = 0;
				boolean check = false;
				for (int i = 0; i < msgSize; i++) {
					final XPMessageData msg = ((PublishableMessage) msgList.get(i)).getData();
					// The project ID is read from each message, so one chunk may update rows of
					// several projects.
					String projectID = msg.getProjectID();
					String userID = msg.getUserId();
					String msgID = msg.getMessageId();

					Constants.Action action = msg.getAction();

					switch (action) {
					case ACKN:
						String dateTime = DateUtil.getDateTime();
						psUpdateACKN_projectID.setString(1, dateTime);
						psUpdateACKN_projectID.setString(2, dateTime);
						psUpdateACKN_projectID.setString(3, projectID);
						psUpdateACKN_projectID.setString(4, userID);
						psUpdateACKN_projectID.setString(5, msgID);
						psUpdateACKN_projectID.addBatch();

						logger.trace("repositry(" + msg.getSessionId() + ") : ACKN projectID=" + projectID + ", userID=" + userID
								+ ", messageID=" + msgID);
						break;
					case RECT:
						// With project_id bound as parameter 4, the two accepted prior states
						// shift to parameters 7 and 8.
						psUpdateRECT_projectID.setString(1, "2");
						psUpdateRECT_projectID.setString(7, "1");
						psUpdateRECT_projectID.setString(8, "0");
						String receiptedTime = DateUtil.getDateTime();
						psUpdateRECT_projectID.setString(2, receiptedTime);
						psUpdateRECT_projectID.setString(3, receiptedTime);
						psUpdateRECT_projectID.setString(4, projectID);
						psUpdateRECT_projectID.setString(5, userID);
						psUpdateRECT_projectID.setString(6, msgID);
						psUpdateRECT_projectID.addBatch();

						logger.trace("repositry(" + msg.getSessionId() + ") : RECT projectID=" + projectID + ", userID=" + userID
								+ ", msgID=" + msgID);
						break;
					default:
						logger.warn("Action of Response must be ACKN or RECT.");
						break;
					}

					if (i != 0 && i % batchAtOnceCount == 0) { // batchAtOnceCount 단위로 executeBatch
						nCount = executeBatch(con, psUpdateACKN_projectID, psUpdateRECT_projectID);
						System.arraycopy(nCount, 0, result, destIdx, nCount.length);
						destIdx += nCount.length;

						if (msgSize == i + 1) {
							check = true;
						}
					}
				} // end of for

				if (check == false) {
					// batch size와 list size가 같지 않으면 집계를 해본다.
					nCount = executeBatch(con, psUpdateACKN_projectID, psUpdateRECT_projectID);
					System.arraycopy(nCount, 0, result, destIdx, nCount.length);
				}

				return result;
			} catch (BatchUpdateException bExp) {
				try {
					con.rollback();
				} catch (SQLException e) {
					logger.error("", e);
				}

				logger.error("", bExp);
				logger.error("SQLState=" + bExp.getSQLState());
				int[] updateCount = bExp.getUpdateCounts();
				return updateCount;
			} catch (SQLException e) {
				try {
					con.rollback();
				} catch (SQLException e1) {
					logger.error("", e1);
				}

				logger.error("", e);
			} finally {
				try {
					if (psUpdateACKN_projectID != null) {
						psUpdateACKN_projectID.close();
					}

					if (psUpdateRECT_projectID != null) {
						psUpdateRECT_projectID.close();
					}
				} catch (SQLException e) {
					logger.error("", e);
				}
			}
			// Reached only after a non-batch SQLException, since the try block returns result and
			// the batch handler returns its own counts.
			return nCount;	
		}else{
			String updateAckn = "update t_user_message set message_state = "
					+ "(case when message_state=0 then 1 " + "when message_state=1 then 1 "
					+ "when message_state=2 then 2 " + "end), " + "check_date=?, received_date=? " + "where user_id=? and message_id=?";
			String updateRect = "update t_user_message set message_state =? , check_date=? , receipted_date=?"
					 + " where user_id=? and message_id=? and message_state in (?, ?)";
			PreparedStatement psUpdateACKN = null;
			PreparedStatement psUpdateRECT = null;
			final int msgSize = msgList.size();
			int[] nCount = null;
			int[] result = new int[msgSize];
			try {
				if (con.getAutoCommit()) {
					con.setAutoCommit(false);
				}

				psUpdateACKN = con.prepareStatement(updateAckn);
				psUpdateRECT = con.prepareStatement(updateRect);

				int destIdx = 0;
				boolean check = false;
				for (int i = 0; i < msgSize; i++) {
					final XPMessageData msg = ((PublishableMessage) msgList.get(i)).getData();
					String userID = msg.getUserId();
					String msgID = msg.getMessageId();

					Constants.Action action = msg.getAction();

					switch (action) {
					case ACKN:
						String dateTime = DateUtil.getDateTime();
						psUpdateACKN.setString(1, dateTime);
						psUpdateACKN.setString(2, dateTime);
						psUpdateACKN.setString(3, userID);
						psUpdateACKN.setString(4, msgID);
						psUpdateACKN.addBatch();

						logger.trace("repositry(" + msg.getSessionId() + ") : ACKN userID=" + userID
								+ ", messageID=" + msgID);
						
						break;
					case RECT:
						psUpdateRECT.setString(1, "2");
						psUpdateRECT.setString(6, "1");
						psUpdateRECT.setString(7, "0");
						String receiptedTime = DateUtil.getDateTime();
						psUpdateRECT.setString(2, receiptedTime);
						psUpdateRECT.setString(3, receiptedTime);
						psUpdateRECT.setString(4, userID);
						psUpdateRECT.setString(5, msgID);
						psUpdateRECT.addBatch();

						logger.trace("repositry(" + msg.getSessionId() + ") : RECT userID=" + userID
								+ ", msgID=" + msgID);

						break;
					default:
						logger.warn("Action of Response must be ACKN or RECT.");
						break;
					}

					if (i != 0 && i % batchAtOnceCount == 0) { // batchAtOnceCount 단위로 executeBatch
						nCount = executeBatch(con, psUpdateACKN, psUpdateRECT);
						System.arraycopy(nCount, 0, result, destIdx, nCount.length);
						destIdx += nCount.length;

						if (msgSize == i + 1) {
							check = true;
						}
					}
				} // end of for

				if (check == false) {
					// batch size와 list size가 같지 않으면 집계를 해본다.
					nCount = executeBatch(con, psUpdateACKN, psUpdateRECT);
					System.arraycopy(nCount, 0, result, destIdx, nCount.length);
				}

				return result;
			} catch (BatchUpdateException bExp) {
				try {
					con.rollback();
				} catch (SQLException e) {
					logger.error("", e);
				}

				logger.error("", bExp);
				logger.error("SQLState=" + bExp.getSQLState());
				int[] updateCount = bExp.getUpdateCounts();
				return updateCount;
			} catch (SQLException e) {
				try {
					con.rollback();
				} catch (SQLException e1) {
					logger.error("", e1);
				}

				logger.error("", e);
			} finally {
				try {
					if (psUpdateACKN != null) {
						psUpdateACKN.close();
					}

					if (psUpdateRECT != null) {
						psUpdateRECT.close();
					}
				} catch (SQLException e) {
					logger.error("", e);
				}
			}
			return nCount;			
		}
	}

	/**
	 * Runs the ACKN batch and commits, then runs the RECT batch and commits again, so a failing
	 * RECT chunk cannot undo ACKN updates already committed. Both commits are skipped when the
	 * connection is in auto-commit mode. The two count arrays are joined by IntArrayUtil.attach,
	 * and both batches are cleared so the next chunk starts empty.
	 */
	private int[] executeBatch(final Connection con,
			PreparedStatement psUpdateACKN, PreparedStatement psUpdateRECT)
			throws SQLException {
		int[] nCount;
		int[] updateACKNCount = psUpdateACKN.executeBatch();
		if (!con.getAutoCommit()) {
			con.commit();
		}
		int[] updateRECTCount = psUpdateRECT.executeBatch();
		if (!con.getAutoCommit()) {
			con.commit();
		}
		nCount = IntArrayUtil.attach(updateACKNCount, updateRECTCount);
		psUpdateACKN.clearBatch();
		psUpdateRECT.clearBatch();
		return nCount;
	}

	/**
	 * Deletes a message's delivery rows only in the given state, e.g. msgState '2' removes
	 * receipted rows and leaves pending ones; returns the number removed.
	 */
	@Override
	public int deleteTopicMessage(final Connection con, final String msgID,
			final String msgState) throws SQLException {

		String sql = "delete from t_user_message where MESSAGE_ID = ? and MESSAGE_STATE = ?";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, msgID);
		ps.setString(2, msgState);
		int nRow = this.executeUpdateStatement(con, ps);
		return nRow;

	}

	/**
	 * Lists one user's pending messages (delivery state '0') in one topic, oldest REGISTER_DATE
	 * first, as [message_id, topic_type, topic_id, message_body] rows. The bind order topicType,
	 * topicID, userID matches the placeholder order.
	 */
	@Override
	public List<List> selectNotReceivedMessage(final Connection con,
			final String userID, final String topicType, final String topicID)
			throws SQLException {

		String sql = new StringBuilder()
				.append("select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body from t_message where ")
				.append("t_message.topic_type=?")
				.append(" and t_message.topic_id=?")
				.append(" and t_message.message_id in (")
				.append(" select t_user_message.message_id from t_user_message where ")
				.append("t_user_message.user_id=?")
				.append(" and t_user_message.message_state='")
				.append("0").append("') ORDER BY REGISTER_DATE")
				.toString();

		List<List> list = selectBound(con, sql, topicType, topicID, userID);
		return list;
	}
	
	/**
	 * isRequestOnlyStateZero true keeps only state '0'; false takes every state except '2', so
	 * messages acknowledged but not yet receipted (state '1') are listed again.
	 */
	@Override
	public List<List> selectNotReceivedMessage(final Connection con,
			final String userID, final String topicType, final String topicID, boolean isRequestOnlyStateZero)
			throws SQLException {
		String sql = null;
		if (isRequestOnlyStateZero) {
			sql = new StringBuilder()
					.append("select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body from t_message where ")
					.append("t_message.topic_type=?")
					.append(" and t_message.topic_id=?")
					.append(" and t_message.message_id in (")
					.append(" select t_user_message.message_id from t_user_message where ")
					.append("t_user_message.user_id=?")
					.append(" and t_user_message.message_state='")
					.append("0").append("') ORDER BY REGISTER_DATE")
					.toString();
		} else {
			sql = new StringBuilder()
					.append("select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body from t_message where ")
					.append("t_message.topic_type=?")
					.append(" and t_message.topic_id=?")
					.append(" and t_message.message_id in (")
					.append(" select t_user_message.message_id from t_user_message where ")
					.append("t_user_message.user_id=?")
					.append(" and t_user_message.message_state!='")
					.append("2").append("') ORDER BY REGISTER_DATE")
					.toString();
		}

		List<List> list = selectBound(con, sql, topicType, topicID, userID);
		return list;
	}
	
	/**
	 * Filters t_message.project_id but not t_user_message.project_id and adds project_id as a
	 * fifth column; values bind in placeholder order: type, topic id, project, user.
	 */
	@Override
	public List<List> selectNotReceivedMessage(final Connection con,
			final String projectID, final String userID, final String topicType, final String topicID, boolean isRequestOnlyStateZero)
			throws SQLException {
		String sql = null;
		if (isRequestOnlyStateZero) {
			sql = new StringBuilder()
					.append("select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body, t_message.project_id from t_message where ")
					.append("t_message.topic_type=?")
					.append(" and t_message.topic_id=?")
					.append(" and t_message.project_id=?")
					.append(" and t_message.message_id in (")
					.append(" select t_user_message.message_id from t_user_message where ")
					.append("t_user_message.user_id=?")
					.append(" and t_user_message.message_state='")
					.append("0").append("') ORDER BY REGISTER_DATE")
					.toString();
		} else {
			sql = new StringBuilder()
					.append("select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body, t_message.project_id from t_message where ")
					.append("t_message.topic_type=?")
					.append(" and t_message.topic_id=?")
					.append(" and t_message.project_id=?")
					.append(" and t_message.message_id in (")
					.append(" select t_user_message.message_id from t_user_message where ")
					.append("t_user_message.user_id=?")
					.append(" and t_user_message.message_state!='")
					.append("2").append("') ORDER BY REGISTER_DATE")
					.toString();
		}
		// Logs the SQL text only; the bound values do not appear in it.
		logger.debug("sql = "+sql);

		List<List> list = selectBound(con, sql, topicType, topicID, projectID, userID);
		return list;
	}

	/**
	 * All pending messages of a user across every topic; there is no ORDER BY, so row order is
	 * whatever the database returns.
	 */
	@Override
	public List<List> selectNotReceivedMessageAll(final Connection con,
			final String userID) throws SQLException {
		String sql = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body from t_message where t_message.message_id in (select t_user_message.message_id from t_user_message where t_user_message.user_id=? and t_user_message.message_state='0')";

		List<List> list = selectBound(con, sql, userID);
		return list;
	}

	/**
	 * Reads IDs straight from t_user_message without joining t_message, so it can list IDs whose
	 * t_message row no longer exists, unlike the joined queries.
	 */
	@Override
	public List<List> selectNotReceivedMessageIDList(final Connection con,
			final String userID) throws SQLException {
		String sql = "select t_user_message.message_id from t_user_message where t_user_message.user_id=? and t_user_message.message_state='0'";

		List<List> list = selectBound(con, sql, userID);
		return list;
	}

	/**
	 * Flattens the one-column rows into a list of message IDs. It returns null, not an empty list,
	 * when nothing matches, so callers must check for null.
	 */
	@Override
	public List<String> selectNotReceivedMessageIDTopicList(final Connection con,
			final String userID, final String topicType, final String topicId)
			throws SQLException {

		List<String> returnList = null;

		String sql = new StringBuilder()
				.append("select t_message.message_id from t_message where ")
				.append("t_message.topic_type=?")
				.append(" and t_message.topic_id=?")
				.append(" and t_message.message_id in (")
				.append(" select t_user_message.message_id from t_user_message where ")
				.append("t_user_message.user_id=?")
				.append(" and t_user_message.message_state='")
				.append("0").append("') ").append(" ORDER BY REGISTER_DATE")
				.toString();

		List<List> list = selectBound(con, sql, topicType, topicId, userID);

		if (list.size() > 0) {
			returnList = new ArrayList<String>();

			for (List strings : list) {
				returnList.add((String) strings.get(0));
			}
		}

		list = null;

		return returnList;
	}
	
	@Override
	public List<String> selectNotReceivedMessageIDTopicList(final Connection con,
			final String userID, final String topicType, final String topicId, boolean isRequestOnlyStateZero)
			throws SQLException {

		List<String> returnList = null;

		String sql = null;
		 if (isRequestOnlyStateZero) {
			sql = new StringBuilder()
					.append("select t_message.message_id from t_message where ")
					.append("t_message.topic_type=?")
					.append(" and t_message.topic_id=?")
					.append(" and t_message.message_id in (")
					.append(" select t_user_message.message_id from t_user_message where ")
					.append("t_user_message.user_id=?")
					.append(" and t_user_message.message_state='")
					.append("0").append("') ").append(" ORDER BY REGISTER_DATE")
					.toString();
		} else {
			sql = new StringBuilder()
					.append("select t_message.message_id from t_message where ")
					.append("t_message.topic_type=?")
					.append(" and t_message.topic_id=?")
					.append(" and t_message.message_id in (")
					.append(" select t_user_message.message_id from t_user_message where ")
					.append("t_user_message.user_id=?")
					.append(" and t_user_message.message_state!='")
					.append("2").append("') ").append(" ORDER BY REGISTER_DATE")
					.toString();
		}
		logger.debug("[REQD] selectNotReceivedMessageIDTopicList sql="+sql);

		List<List> list = selectBound(con, sql, topicType, topicId, userID);

		if (list.size() > 0) {
			returnList = new ArrayList<String>();

			for (List strings : list) {
				returnList.add((String) strings.get(0));
			}
		}

		list = null;

		return returnList;
	}
	
	/**
	 * projectID is bound twice, matching both t_message.project_id and t_user_message.project_id,
	 * so a delivery row filed under another project for the same message and user is not listed.
	 */
	@Override
	public List<String> selectNotReceivedMessageIDTopicList(final Connection con,
			final String projectID, final String userID, final String topicType, final String topicId, boolean isRequestOnlyStateZero)
			throws SQLException {

		List<String> returnList = null;

		String sql = null;
		 if (isRequestOnlyStateZero) {
			sql = new StringBuilder()
					.append("select t_message.message_id from t_message where ")
					.append("t_message.topic_type=?")
					.append(" and t_message.topic_id=?")
					.append(" and t_message.project_id=?")
					.append(" and t_message.message_id in (")
					.append(" select t_user_message.message_id from t_user_message  where ")
					.append("t_user_message.project_id=?").append(" and ")
					.append("t_user_message.user_id=?")
					.append(" and t_user_message.message_state='")
					.append("0").append("') ORDER BY REGISTER_DATE")
					.toString();
		} else {
			sql = new StringBuilder()
					.append("select t_message.message_id from t_message where ")
					.append("t_message.topic_type=?")
					.append(" and t_message.topic_id=?")
					.append(" and t_message.project_id=?")
					.append(" and t_message.message_id in (")
					.append(" select t_user_message.message_id from t_user_message  where ")
					.append("t_user_message.project_id=?").append(" and ")
					.append("t_user_message.user_id=?")
					.append(" and t_user_message.message_state!='")
					.append("2").append("') ORDER BY REGISTER_DATE")
					.toString();
		}
		logger.debug("[REQD] selectNotReceivedMessageIDTopicList sql="+sql);

		List<List> list = selectBound(con, sql, topicType, topicId, projectID, projectID, userID);

		if (list.size() > 0) {
			returnList = new ArrayList<String>();

			for (List strings : list) {
				returnList.add((String) strings.get(0));
			}
		}

		list = null;

		return returnList;
	}

	/**
	 * COUNT returns one row, so -1 comes back only if the driver returns none. The count arrives
	 * as a string from selectBound and is parsed with Long.parseLong.
	 */
	@Override
	public long countNotReceivedMessage(final Connection con,
			final String userID) throws SQLException {
		String sql = "select COUNT(t_user_message.message_id) from t_user_message where t_user_message.user_id=? and t_user_message.message_state='0'";
		List<List> list = selectBound(con, sql, userID);

		if (list.size() > 0) {
			List row = list.get(0);
			return Long.parseLong((String) row.get(0));
		}
		return -1;
	}

	/**
	 * Counts one user's state-'0' messages within one topic by counting matching t_message rows,
	 * so a message is counted once even if the user has several delivery rows for it.
	 */
	@Override
	public long countNotReceivedMessageTopic(final Connection con,
			final String userID, final String topicType, final String topicID)
			throws SQLException {
		String sql = new StringBuilder()
				.append("select count(t_message.message_id) from t_message where ")
				.append("t_message.topic_type=?")
				.append(" and t_message.topic_id=?")
				.append(" and t_message.message_id in (")
				.append(" select t_user_message.message_id from t_user_message where ")
				.append("t_user_message.user_id=?")
				.append(" and t_user_message.message_state='0')").toString();
		List<List> list = selectBound(con, sql, topicType, topicID, userID);

		if (list.size() > 0) {
			List row = list.get(0);
			return Long.parseLong((String) row.get(0));
		}
		return -1;
	}
	
	/**
	 * With isRequestOnlyStateZero false the count covers states 0 and 1, every message not yet
	 * receipted.
	 */
	@Override
	public long countNotReceivedMessageTopic(final Connection con, final String userID, final String topicType, final String topicID, boolean isRequestOnlyStateZero) throws SQLException {
		 String sql = null;
		 if (isRequestOnlyStateZero) {
			  sql = new StringBuilder()
					.append("select count(t_message.message_id) from t_message where ")
					.append("t_message.topic_type=?")
					.append(" and t_message.topic_id=?")
					.append(" and t_message.message_id in (")
					.append(" select t_user_message.message_id from t_user_message where ")
					.append("t_user_message.user_id=?")
					.append(" and t_user_message.message_state='0')").toString();
		} else {
			sql = new StringBuilder()
					.append("select count(t_message.message_id) from t_message where ")
					.append("t_message.topic_type=?")
					.append(" and t_message.topic_id=?")
					.append(" and t_message.message_id in (")
					.append(" select t_user_message.message_id from t_user_message where ")
					.append("t_user_message.user_id=?")
					.append(" and t_user_message.message_state!='")
					.append("2")
					.append("')").toString();
		}
		
		logger.debug("[REQD] sql="+sql);
		List<List> list = selectBound(con, sql, topicType, topicID, userID);

		if (list.size() > 0) {
			List row = list.get(0);
			return Long.parseLong((String) row.get(0));
		}
		return -1;
	}
	
	/**
	 * The project filter applies to t_message only; values bind as type, topic id, project, user
	 * to match the placeholders.
	 */
	@Override
	public long countNotReceivedMessageTopic(final Connection con, 
			final String projectID, final String userID, final String topicType, final String topicID, boolean isRequestOnlyStateZero) throws SQLException {
		 String sql = null;
		 if (isRequestOnlyStateZero) {
			  sql = new StringBuilder()
					.append("select count(t_message.message_id) from t_message where ")
					.append("t_message.topic_type=?")
					.append(" and t_message.topic_id=?")
					.append(" and t_message.project_id=?")
					.append(" and t_message.message_id in (")
					.append(" select t_user_message.message_id from t_user_message where ")
					.append("t_user_message.user_id=?")
					.append(" and t_user_message.message_state='0')").toString();
		} else {
			sql = new StringBuilder()
					.append("select count(t_message.message_id) from t_message where ")
					.append("t_message.topic_type=?")
					.append(" and t_message.topic_id=?")
					.append(" and t_message.project_id=?")
					.append(" and t_message.message_id in (")
					.append(" select t_user_message.message_id from t_user_message where ")
					.append("t_user_message.user_id=?")
					.append(" and t_user_message.message_state!='")
					.append("2")
					.append("')").toString();
		}
		
		logger.debug("[REQD] sql="+sql);
		List<List> list = selectBound(con, sql, topicType, topicID, projectID, userID);

		if (list.size() > 0) {
			List row = list.get(0);
			return Long.parseLong((String) row.get(0));
		}
		return -1;
	}

	/**
	 * Builds a grouped count where "*" drops a filter: each argument that is not "*" adds a
	 * predicate and pushes its value to params in placeholder order. E.g. ("u1", "*", "news")
	 * gives "where  t_message.topic_id=? and t_message.message_id in ( ... where
	 * t_user_message.user_id=? and  t_user_message.message_state='0' )" with params [news, u1].
	 * Rows are [topic_type, topic_id, count]; a null argument throws NullPointerException from
	 * equals.
	 */
	@Override
	public List<List> countNotReceivedMessageUserTopic(final Connection con, final String userID,
			final String topicType, final String topicID) throws SQLException {
		final StringBuffer sBuffer = new StringBuffer();
		final List<String> params = new ArrayList<String>();
		sBuffer.append("select t_message.topic_type, t_message.topic_id, count(t_message.message_id) from t_message");
		sBuffer.append(" where ");
		if (!topicType.equals("*")) {
			sBuffer.append(" t_message.topic_type=?").append(" and");
			params.add(topicType);
		}
		if (!topicID.equals("*")) {
			sBuffer.append(" t_message.topic_id=?").append(" and");
			params.add(topicID);
		}
		sBuffer.append(" t_message.message_id in (");
		sBuffer.append(" select t_user_message.message_id from t_user_message");
		sBuffer.append(" where ");
		if (!userID.equals("*")) {
			sBuffer.append(" t_user_message.user_id=?").append(" and ");
			params.add(userID);
		}
		// The state predicate always closes both WHERE clauses, so each trailing "and" appended
		// above always has a condition to join.
		sBuffer.append(" t_user_message.message_state='").append("0").append("' )");
		sBuffer.append(" GROUP BY t_message.topic_type, t_message.topic_id");

		final String sql = sBuffer.toString();
		final List<List> list = selectBound(con, sql, params.toArray(new String[params.size()]));
		return list;
	}
	
	/**
	 * Same wildcard build; the flag only switches the final state predicate between state '0' and
	 * any state except '2'.
	 */
	@Override
	public List<List> countNotReceivedMessageUserTopic(final Connection con, final String userID,
			final String topicType, final String topicID, boolean isRequestOnlyStateZero) throws SQLException {
		final StringBuffer sBuffer = new StringBuffer();
		final List<String> params = new ArrayList<String>();
		sBuffer.append("select t_message.topic_type, t_message.topic_id, count(t_message.message_id) from t_message");
		sBuffer.append(" where ");
		if (!topicType.equals("*")) {
			sBuffer.append(" t_message.topic_type=?").append(" and");
			params.add(topicType);
		}
		if (!topicID.equals("*")) {
			sBuffer.append(" t_message.topic_id=?").append(" and");
			params.add(topicID);
		}
		sBuffer.append(" t_message.message_id in (");
		sBuffer.append(" select t_user_message.message_id from t_user_message");
		sBuffer.append(" where ");
		if (!userID.equals("*")) {
			sBuffer.append(" t_user_message.user_id=?").append(" and ");
			params.add(userID);
		}
		
		if (isRequestOnlyStateZero) {
			sBuffer.append(" t_user_message.message_state='").append("0").append("' )");
		} else {
			sBuffer.append(" t_user_message.message_state!='").append("2").append("' )");
		}
		
		sBuffer.append(" GROUP BY t_message.topic_type, t_message.topic_id");

		final String sql = sBuffer.toString();
		final List<List> list = selectBound(con, sql, params.toArray(new String[params.size()]));
		return list;
	}
	
	/**
	 * The project predicate is added only together with the user predicate, so when userID is "*"
	 * the counts span all projects. The two values are pushed user first, then project, matching
	 * their placeholders.
	 */
	@Override
	public List<List> countNotReceivedMessageUserTopic(final Connection con, final String projectID, final String userID,
			final String topicType, final String topicID, boolean isRequestOnlyStateZero) throws SQLException {
		final StringBuffer sBuffer = new StringBuffer();
		final List<String> params = new ArrayList<String>();
		sBuffer.append("select t_message.topic_type, t_message.topic_id, count(t_message.message_id) from t_message");
		sBuffer.append(" where ");
		if (!topicType.equals("*")) {
			sBuffer.append(" t_message.topic_type=?").append(" and");
			params.add(topicType);
		}
		if (!topicID.equals("*")) {
			sBuffer.append(" t_message.topic_id=?").append(" and");
			params.add(topicID);
		}
		sBuffer.append(" t_message.message_id in (");
		sBuffer.append(" select t_user_message.message_id from t_user_message");
		sBuffer.append(" where ");
		if (!userID.equals("*")) {
			sBuffer.append(" t_user_message.user_id=?").append(" and ");
			sBuffer.append(" t_user_message.project_id=?").append(" and ");
			params.add(userID);
			params.add(projectID);
		}
		
		if (isRequestOnlyStateZero) {
			sBuffer.append(" t_user_message.message_state='").append("0").append("' )");
		} else {
			sBuffer.append(" t_user_message.message_state!='").append("2").append("' )");
		}
		
		sBuffer.append(" GROUP BY t_message.topic_type, t_message.topic_id");

		final String sql = sBuffer.toString();
		final List<List> list = selectBound(con, sql, params.toArray(new String[params.size()]));
		return list;
	}
	
	// project 별 Topic List Query
	@Override
	public List<List> listTopic(final Connection con, final String projectID, final String userID, final Logger logger) throws SQLException {
		// Lists the active subscriptions of one user in one project as [topic_type, topic_id]
		// rows, logging the SQL through the logger argument rather than the field.
		final StringBuffer sBuffer = new StringBuffer();
		sBuffer.append("select t_topic.topic_type, t_topic.topic_id from t_topic");
		sBuffer.append(" where ");
		sBuffer.append(" t_topic.project_id=? and");
		sBuffer.append(" t_topic.user_id=? and");
		sBuffer.append(" t_topic.active='Y'");
		
		final String sql = sBuffer.toString();
		logger.debug("[reliableSql2511] : query-"+sql);
		final List<List> list = selectBound(con, sql, projectID, userID);
		return list;
	}

	/**
	 * Counts delivery rows of one message in one state, e.g. state '0' gives how many recipients
	 * have not acknowledged it yet; -1 only if no row comes back.
	 */
	@Override
	public long countUserMessage(final Connection con, final String msgID,
			final String msgState) throws SQLException {
		String sql = "select COUNT(message_id) from t_user_message where MESSAGE_ID =? and message_state=?";
		List<List> list = selectBound(con, sql, msgID, msgState);

		if (list.size() > 0) {
			List row = list.get(0);
			return Long.parseLong((String) row.get(0));
		}
		return -1;
	}

	/**
	 * Runs the caller's SQL as given, with no parameters, and parses the first column of the first
	 * row as an int; a non-numeric value throws NumberFormatException, and an empty result gives
	 * -1.
	 */
	@Override
	public int selectOne(final Connection con, final String sql)
			throws SQLException {
		List<List> list = this.selectExecute(con, sql);

		if (list.size() > 0) {
			List row = list.get(0);
			return Integer.parseInt((String) row.get(0));
		}
		return -1;
	}

	/**
	 * Concatenates the column name and value as they are, with no quoting and no bound parameter.
	 */
	private StringBuffer whereString(final String columnName, final String value) {
		final StringBuffer sBuffer = new StringBuffer();
		if (value != null ||value.length() > 0) {
			sBuffer.append(columnName + "=" + value + "");
		}
		return sBuffer;

	}

	/**
	 * Returns every t_topic row for the user and topic, active or not, as [id, user_id,
	 * topic_type, topic_id, register_date, active]; the id is the key that updateTopic and
	 * deleteTopicById take.
	 */
	@Override
	public List<List> selectTopic(final Connection con, final String userID,
			final String topicType, final String topicId) throws SQLException {
		final StringBuffer sBuffer = new StringBuffer();
		sBuffer.append("select id, user_id,topic_type, topic_id, register_date, active from t_topic");
		sBuffer.append(" where user_id=?");
		sBuffer.append(" and topic_type=?");
		sBuffer.append(" and topic_id=?");

		final String sql = sBuffer.toString();
		final List<List> list = selectBound(con, sql, userID, topicType, topicId);
		return list;
	}
	
	/**
	 * project_id sits second in the column list, shifting later columns by one; values bind as
	 * user, project, type, topic id.
	 */
	@Override
	public List<List> selectTopic(final Connection con, final String projectID, final String userID,
			final String topicType, final String topicId) throws SQLException {
		final StringBuffer sBuffer = new StringBuffer();
		sBuffer.append("select id, project_id, user_id, topic_type, topic_id, register_date, active from t_topic");
		sBuffer.append(" where user_id=?");
		sBuffer.append(" and project_id=?");
		sBuffer.append(" and topic_type=?");
		sBuffer.append(" and topic_id=?");

		final String sql = sBuffer.toString();
		final List<List> list = selectBound(con, sql, userID, projectID, topicType, topicId);
		return list;
	}

	/**
	 * Defaults active to 'Y', so the new subscription is picked up by the next insertTopicMessage
	 * fan-out.
	 */
	@Override
	public int insertTopic(final Connection con, final String userID,
			final String topicType, final String topicId, final String date)
			throws SQLException {
		return insertTopic(con, userID, topicType, topicId, date, "Y");
	}
	
	@Override
	public int insertTopic(final Connection con, final String userID,
			final String topicType, final String topicId, final String date,
			final String active) throws SQLException {
		// No project: PROJECT_ID stays null.
		return insertTopic(con, null, userID, topicType, topicId, date, date, active);
	}

	@Override
	public int insertTopic(final Connection con, final String projectID,
			final String userID, final String topicType, final String topicId,
			final String date, final String active) throws SQLException {
		// Uses date for both REGISTER_DATE and MODIFIED_DATE.
		return insertTopic(con, projectID, userID, topicType, topicId, date, date, active);
	}
	
	/**
	 * Full insert reached by every insertTopic overload. It does not look for an existing
	 * subscription, so calling it twice for the same user and topic adds a second row unless a
	 * table constraint refuses it.
	 */
	public int insertTopic(final Connection con, final String projectID,
			final String userID, final String topicType, final String topicId,
			final String registerDate, final String modifiedDate,
			final String active) throws SQLException {

		String sql = "insert into t_topic( PROJECT_ID, USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, MODIFIED_DATE, ACTIVE) values (?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, projectID);
		ps.setString(2, userID);
		ps.setString(3, topicType);
		ps.setString(4, topicId);
		ps.setString(5, registerDate);
		ps.setString(6, modifiedDate);
		ps.setString(7, active);
		int nRow = this.executeUpdateStatement(con, ps);
		return nRow;
	}

	/**
	 * Rewrites user, topic, MODIFIED_DATE and active on the row whose id equals index; the index
	 * is appended to the SQL as a long literal rather than bound, and REGISTER_DATE is left as it
	 * was. Returns 0 when no row has that id.
	 */
	@Override
	public int updateTopic(final Connection con, final String userID,
			final String topicType, final String topicId, final String date,
			final String active, final long index) throws SQLException {
		String sql = "update t_topic set user_id=?, topic_type=?, topic_id=?, MODIFIED_DATE=?, active=? where id=" + index;
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, userID);
		ps.setString(2, topicType);
		ps.setString(3, topicId);
		ps.setString(4, date);
		ps.setString(5, active);

		int nRow = this.executeUpdateStatement(con, ps);

		return nRow;
	}
	
	/**
	 * Same rewrite that also sets project_id, shifting the other bound values by one.
	 */
	@Override
	public int updateTopic(final Connection con, final String projectID, final String userID,
			final String topicType, final String topicId, final String date,
			final String active, final long index) throws SQLException {
		String sql = "update t_topic set project_id=?, user_id=?, topic_type=?, topic_id=?, MODIFIED_DATE=?, active=? where id=" + index;
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, projectID);
		ps.setString(2, userID);
		ps.setString(3, topicType);
		ps.setString(4, topicId);
		ps.setString(5, date);
		ps.setString(6, active);

		int nRow = this.executeUpdateStatement(con, ps);
		return nRow;
	}

	/**
	 * Passes plain SQL text to the String form of executeUpdateStatement, since the only value is
	 * a long concatenated into it.
	 */
	@Override
	public int deleteTopicById(final Connection con, final long id)
			throws SQLException {

		String sql = "delete from t_topic where id =" + (id);

		int nRow = this.executeUpdateStatement(con, sql);
		return nRow;

	}

	/**
	 * Removes the subscription whatever its project or active flag.
	 */
	@Override
	public int deleteTopic(final Connection con, final String userID,
			final String topicType, final String topicId) throws SQLException {

		String sql = "delete from t_topic where user_id =? and topic_type =? and topic_id =?";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, userID);
		ps.setString(2, topicType);
		ps.setString(3, topicId);
		int nRow = this.executeUpdateStatement(con, ps);
		return nRow;
	}

	/**
	 * Removes every subscription of the user, across all projects and topics.
	 */
	@Override
	public int deleteTopicByUserId(final Connection con, final String userID) throws SQLException {

		String sql = "delete from t_topic where user_id =?";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, userID);
		int nRow = this.executeUpdateStatement(con, ps);
		return nRow;
	}

	/**
	 * Writes one t_notification history row per device token with RESULT '0' and a null
	 * ERROR_CODE, executing each insert on its own and committing once at the end when auto-commit
	 * is off. Errors are logged, not thrown, so a failure part-way leaves earlier rows executed
	 * but, in manual-commit mode, not committed. The connection is closed in finally, so the
	 * caller must not use it afterwards.
	 */
	@Override
	public void recordNotification(final Connection connection, final Notification notification,
			final Topic topic) {

		String recordMessageToDb = "insert into t_notification(MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE) values(?, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement query = null;
		try {
			query = connection.prepareStatement(recordMessageToDb);
			for (String deviceid : notification.getDeviceIDs()) {
				query.setString(1, notification.getMessageId());
				query.setString(2, deviceid);
				query.setString(3, topic.getType());
				query.setString(4, topic.getId());
				query.setString(5, notification.getMessage());
				// The timestamp is taken per device, so rows of one notification may differ
				// slightly in CHECK_DATE.
				String datetime = DateUtil.getDateTimeString(System.currentTimeMillis());
				query.setString(6, datetime);
				String result = "0";
				query.setString(7, result);
				query.setString(8, null);
				query.executeUpdate();
			}

			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			logger.error("[reliableSql2511] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql2511] : Occured Exception." + e);
		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured Close SQLException." + e);
			}
		}
	}

	/**
	 * Same history insert done as a JDBC batch flushed every batchAtOnceCount devices. insertCount
	 * has one slot per device and each flush writes its counts so they end at the current index:
	 * with 25 devices and batchAtOnceCount 10, flushes fill slots 0–10, 11–20, then 21–24 after
	 * the loop. After a BatchUpdateException it returns the driver's counts; other errors are
	 * logged and the partly filled insertCount is returned. The connection is closed in finally.
	 */
	@Override
	public int[] recordNotification(final Connection connection,
			final Notification notification,
			final Topic topic, int batchAtOnceCount) {

		final String recordMessageToDb = "insert into t_notification(MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE) values(?, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement query = null;
		boolean check = false;

		int deviceCount = notification.getDeviceIDs().length;
		int insertCount[] = new int[deviceCount];
 
		// Switching to manual commit is tried separately, so a failure here is logged and the
		// inserts still run in whatever mode the connection is in.
		try
		{
			if (connection.getAutoCommit()) {
				connection.setAutoCommit(false);
			}
		} catch (SQLException e) {
			logger.error("[reliableSql2511] : Occured SQLException." + e);
		}
		
		try {
			query = connection.prepareStatement(recordMessageToDb);
			for (int i=0;i<deviceCount;i++) {
				String deviceid = notification.getDeviceIDs()[i];
				query.setString(1, notification.getMessageId());
				query.setString(2, deviceid);
				query.setString(3, topic.getType());
				query.setString(4, topic.getId());
				query.setString(5, notification.getMessage());
				String datetime = DateUtil.getDateTimeString(System.currentTimeMillis());
				query.setString(6, datetime);
				String result = "0";
				query.setString(7, result);
				query.setString(8, null);
				query.addBatch();

				// Each flush commits, so a later BatchUpdateException rolls back only the rows
				// added since that commit.
				if (i != 0 && i % batchAtOnceCount == 0) { // batchAtOnceCount 단위로 executeBatch
					int[] batchCount = query.executeBatch();
					// Starting at i + 1 - length places the last count at index i; e.g. at i = 10
					// with 11 queued rows, slots 0 to 10.
					System.arraycopy(batchCount, 0, insertCount, i + 1 - batchCount.length, batchCount.length);
					if (!connection.getAutoCommit()) {
						connection.commit();
					}
					if (deviceCount == i + 1) {
						check = true;
					}
				}
			}

			if (check == false) {
				// batch size와 list size가 같지 않으면 집계를 해본다.
				int[] batchCount = query.executeBatch();
				// The tail flush always ends at slot deviceCount - 1, whatever its length.
				System.arraycopy(batchCount, 0, insertCount, deviceCount - batchCount.length, batchCount.length);
				if (!connection.getAutoCommit()) {
					connection.commit();
				}
			}

		} catch (BatchUpdateException bExp) {
			try {
				connection.rollback();
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured SQLException." + e);
			}

			int[] updateCount = bExp.getUpdateCounts();
			return updateCount;
		} catch (SQLException e) {
			logger.error("[reliableSql2511] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql2511] : Occured Exception." + e);

		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured Close SQLException." + e);
			}
		}

		return insertCount;
	}
	
	/**
	 * getDeviceIDs must return a HashMap keyed by device token whose value list holds the project
	 * ID first and the bundle ID second; any other Map type throws ClassCastException, which lands
	 * in the generic Exception handler. Rows are queued in the HashMap's iteration order, so
	 * insertCount slots follow that order and not the order entries were added. Each row also
	 * stores PROJECT_ID and BUNDLE_ID, and the connection is closed in finally.
	 */
	@Override
	public int[] recordNotificationMultiAppWithProjectID(final Connection connection,
			final NotificationMultiAppWithProjectID notificationMultiAppWithProjectID,
			final Topic topic, int batchAtOnceCount) {

		final String recordMessageToDb = "insert into t_notification(MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE, PROJECT_ID, BUNDLE_ID) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement query = null;
		boolean check = false;

		int deviceCount = notificationMultiAppWithProjectID.getDeviceIDs().size();
		int insertCount [] = new int [deviceCount];
		int i = 0;

		try
		{
			if (connection.getAutoCommit()) {
				connection.setAutoCommit(false);
			}
		} catch (SQLException e) {
			logger.error("[reliableSql2511] : Occured SQLException." + e);
		}
		
		try {
			query = connection.prepareStatement(recordMessageToDb);
			HashMap<String, List> maps = (HashMap<String, List>) notificationMultiAppWithProjectID.getDeviceIDs();
			
			Set key = maps.keySet();
			Iterator<String> iter = key.iterator();
			while (iter.hasNext()) {
				String deviceId = iter.next();
				String projectID = (String) maps.get(deviceId).get(0);
				String bundleID = (String) maps.get(deviceId).get(1);
				query.setString(1, notificationMultiAppWithProjectID.getMessageId());
				query.setString(2, deviceId);
				query.setString(3, topic.getType());
				query.setString(4, topic.getId());
				query.setString(5, notificationMultiAppWithProjectID.getMessage());
				String datetime = DateUtil.getDateTimeString(System.currentTimeMillis());
				query.setString(6, datetime);
				String result = "0";
				query.setString(7, result);
				query.setString(8, null);
				query.setString(9, projectID);
				query.setString(10, bundleID);
				query.addBatch();

				// Here i is incremented before the test, so every chunk holds exactly
				// batchAtOnceCount rows: 25 devices with batchAtOnceCount 10 flush after rows 10
				// and 20 into slots 0–9 and 10–19, then the remaining 5 go into slots 20–24 after
				// the loop.
				if (++i != 0 && i % batchAtOnceCount == 0) { // batchAtOnceCount 단위로 executeBatch
					int[] batchCount = query.executeBatch();
					System.arraycopy(batchCount, 0, insertCount, i - batchCount.length, batchCount.length);
					if (!connection.getAutoCommit()) {
						connection.commit();
					}
					// Set when the last row falls exactly on a chunk boundary, e.g. 20 devices
					// with batchAtOnceCount 10, so the post-loop flush is skipped.
					if (deviceCount == i) {
						check = true;
					}
				}
			}

			if (check == false) {
				// batch size와 list size가 같지 않으면 집계를 해본다.
				int[] batchCount = query.executeBatch();
				// i now equals the number of rows queued, so the tail lands in the last slots; an
				// empty map runs an empty batch and copies nothing.
				System.arraycopy(batchCount, 0, insertCount, i - batchCount.length, batchCount.length);
				if (!connection.getAutoCommit()) {
					connection.commit();
				}
			}

		
		 } catch (BatchUpdateException bExp) {
			try {
				connection.rollback();
			} catch (SQLException e) {
				logger.error("[Notification] : Insert Batch rollback Exception." + e);
			}

			logger.error("[Notification] : Insert Batch ExcuteBatch Exception." + bExp);

			int[] updateCount = bExp.getUpdateCounts();
			return updateCount;
		} catch (SQLException e) {
			logger.error("[Notification] : Insert Batch SqlException." + e);
		} catch (Exception e) {
			logger.error("[Notification] : Insert Batch Exception." + e);

		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[Notification] : Insert Batch Close Exception." + e);
			}
		}

		return insertCount;
	}

	/**
	 * Marks one device's history row from an APNs Result: status code 0 writes RESULT '1' and any
	 * other code writes '0'; ERROR_CODE is left unchanged. This form writes '1' for success where
	 * the updateHistory forms write '2'. Errors are logged and the connection is closed.
	 */
	@Override
	public void updateResult(final Connection connection, final Notification notification,
			final Result result) {
		String sql = "update t_notification set RESULT=? where MESSAGE_ID=? and DEVICE_TOKEN=?";
		PreparedStatement query = null;

		try {
			query = connection.prepareStatement(sql);
			String resultValue = "0";
			if (result.getStatusCode().intValue() == 0) {
				resultValue = "1";
			}
			query.setString(1, resultValue);
			query.setString(2, notification.getMessageId());
			query.setString(3, result.getToken());
			query.executeUpdate();
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			logger.error("[reliableSql2511] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql2511] : Occured Exception." + e);

		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured Close SQLException." + e);
			}
		}
	}

	/*
	 * @see com.talrifen.xpush.service.repository.job.sql.QuerySet#updateResult(java.sql.Connection, java.lang.String,
	 *  java.lang.String, java.lang.String)
	 */
	@Override
	public void updateResult(final Connection connection, final String messageId,
			final String deviceId, final String resultValue) {
		// Writes the caller's RESULT without touching ERROR_CODE; commits when auto-commit is off
		// and always closes the connection.
		String sql = "update t_notification set RESULT=? where MESSAGE_ID=? and DEVICE_TOKEN=?";
		PreparedStatement query = null;
		try {
			query = connection.prepareStatement(sql);
			query.setString(1, resultValue);
			query.setString(2, messageId);
			query.setString(3, deviceId);
			query.executeUpdate();
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			logger.error("[reliableSql2511] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql2511] : Occured Exception." + e);

		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured Close SQLException." + e);
			}
		}
	}

	/*
	 * @see com.talrifen.xpush.service.repository.job.sql.QuerySet#updateResult(java.sql.Connection, java.lang.String,
	 *  java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void updateResult(final Connection connection, final String messageId,
			final String deviceId, final String resultValue,final String errorCode) {
		// Writes both RESULT and ERROR_CODE for one message and device token; when no row matches
		// nothing changes, and that goes unreported because the update count is not kept.
		String sql = "update t_notification set RESULT=?, ERROR_CODE=? where MESSAGE_ID=? and DEVICE_TOKEN=?";
		PreparedStatement query = null;
		try {
			query = connection.prepareStatement(sql);
			query.setString(1, resultValue);
			query.setString(2, errorCode);
			query.setString(3, messageId);
			query.setString(4, deviceId);
			query.executeUpdate();
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			logger.error("[reliableSql2511] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql2511] : Occured Exception." + e);

		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured Close SQLException." + e);
			}
		}
	}

	/**
	 * Same flush-then-commit pattern as executeBatch, for the history error-code updates and the
	 * t_mobile REGISTER updates; the error-code batch is committed before the register batch runs,
	 * so a failing register batch cannot undo it.
	 */
	private int[] executeBatchNotification(final Connection con,
			PreparedStatement psUpdateErrorCode, PreparedStatement psUpdateRegister)
			throws SQLException {
		int[] nCount;
		
		int[] updateErrorCount = psUpdateErrorCode.executeBatch();
		if (!con.getAutoCommit()) {
			con.commit();
		}
		int[] updateRegisterCount = psUpdateRegister.executeBatch();
		if (!con.getAutoCommit()) {
			con.commit();
		}
		nCount = IntArrayUtil.attach(updateErrorCount, updateRegisterCount);
		psUpdateErrorCode.clearBatch();
		psUpdateRegister.clearBatch();
		return nCount;
	}

	/**
	 * Records send results for a mixed list of GcmResultSet and ApnsResultSet items; each result
	 * becomes an update of RESULT and ERROR_CODE on t_notification, and items of other types are
	 * skipped. Flushes are counted per list item, not per row, so one chunk can hold many rows.
	 * After a BatchUpdateException it returns the driver's counts. The connection stays open; only
	 * the two statements are closed.
	 */
	@Override
	public int[] updateHistory(final Connection con, final ArrayList msgList, int batchAtOnceCount) {
		String updateErrorCode = "update t_notification set RESULT=?, ERROR_CODE=? where MESSAGE_ID=? and DEVICE_TOKEN=?";
		String updateRegist = "update t_mobile set REGISTER=? where DEVICE_TOKEN=?";
		PreparedStatement psUpdateErrorCode = null;
		PreparedStatement psUpdateRegister = null;
		final int msgSize = msgList.size();
		int[] nCount = null;
		int[] result = new int[msgSize];
		try {
			if (con.getAutoCommit()) {	
				con.setAutoCommit(false);
			}
		} catch (SQLException e) {
			logger.error("[reliableSql2511] : Occured SQLException." + e);
		}
		
		try {	
			psUpdateErrorCode = con.prepareStatement(updateErrorCode);
			psUpdateRegister = con.prepareStatement(updateRegist);
			int destIdx = 0;
			boolean check = false;
			for(int i=0; i < msgSize; i++){
				if (msgList.get(i) instanceof GcmResultSet) {
					GcmResultSet gcmResultSet = (GcmResultSet)msgList.get(i);
					GcmResult[] gcmResultArray = gcmResultSet.getAllGcmResult();
					String messageID = gcmResultSet.getMessageID();
					for(GcmResult gcmResult : gcmResultArray) {
						String deviceId = gcmResult.getRegistraionId();
						String resultValue = "0";
						GcmErrorCode gcmErrorCode = gcmResult.getErrorCode();
						String errorCode = null;
						// A null GCM error code means delivery succeeded: RESULT '2' with the
						// NoErrorsEncountered name as ERROR_CODE; otherwise RESULT '0' with the
						// GCM code's name.
						if (gcmErrorCode == null) {
							resultValue = "2";
							errorCode = StatusCode.NoErrorsEncountered.toString();
						} else {
							errorCode = gcmErrorCode.toString();
						}
						psUpdateErrorCode.setString(1, resultValue);
						psUpdateErrorCode.setString(2, errorCode);
						psUpdateErrorCode.setString(3, messageID);
						psUpdateErrorCode.setString(4, deviceId);
						psUpdateErrorCode.addBatch();
	
					}
					String[] inactivesArray = gcmResultSet.getAllInactiveRegistraionIds();
					// Inactive tokens are queued to set REGISTER to 'N' only when
					// testTMobileUpdateActiveYtoN is true; otherwise the register batch stays
					// empty and its flush runs an empty batch.
					if(testTMobileUpdateActiveYtoN == true) {
						for(String inactives : inactivesArray) {
							psUpdateRegister.setString(1, "N");
							psUpdateRegister.setString(2, inactives);
							psUpdateRegister.addBatch();
		
						}
					}
				}
				if (msgList.get(i) instanceof ApnsResultSet) {
					ApnsResultSet apnsResultSet = (ApnsResultSet)msgList.get(i);
					ApnsResult[] apnsResultArray = apnsResultSet.getAllApnsResult();
					for(ApnsResult apnsResult : apnsResultArray) {
						String messageId = apnsResult.getMessageId();
						String deviceId = apnsResult.getDevice();
						String errorCode = null;
						String resultValue = null;
						
						// Binary-protocol results carry a StatusCode whose name becomes
						// ERROR_CODE; RESULT is '2' only for NoErrorsEncountered.
						if(apnsResult.getProtocol().equals(ApnsProtocol.BINARY)){
							final StatusCode statusCode = apnsResult.getStatusCode();
							errorCode = statusCode.toString();
							resultValue = (statusCode == StatusCode.NoErrorsEncountered) ? "2" : "0";
						}else if(apnsResult.getProtocol().equals(ApnsProtocol.HTTP2)){
							final ApnsHttpResponse response = apnsResult.getHttpResponse();
							errorCode = response.getErrorResponse().getReason();
							resultValue = (errorCode == HttpStatusReason.NO_ERRORS_ENCOUNTERED.getReason()) ? "2" : "0";
						}
						
						// A protocol other than BINARY or HTTP2 leaves both values null, so that
						// row is updated with NULL RESULT and ERROR_CODE.
						psUpdateErrorCode.setString(1, resultValue);
						psUpdateErrorCode.setString(2, errorCode);
						psUpdateErrorCode.setString(3, messageId);
						psUpdateErrorCode.setString(4, deviceId);
						psUpdateErrorCode.addBatch();

					}
					String[] inactivesArray = apnsResultSet.getAllInactiveDevicetoken();
					if(testTMobileUpdateActiveYtoN == true) {
						for(String inactives : inactivesArray) {
							psUpdateRegister.setString(1, "N");
							psUpdateRegister.setString(2, inactives);
							psUpdateRegister.addBatch();
		
						}
					}
				}
				
				// With batchAtOnceCount 3 and 7 items, flushes run after items 0–3 and 4–6; index
				// 6 is both a multiple of 3 and the last index, so check skips the post-loop
				// flush.
				if(i != 0 && i % batchAtOnceCount == 0) { // batchAtOnceCount 단위로 executeBatch
					nCount = executeBatchNotification(con, psUpdateErrorCode, psUpdateRegister);
					// One count per row, and a set can hold many rows: the result grows to fit.
					result = Arrays.copyOf(result, Math.max(result.length, destIdx + nCount.length));
					System.arraycopy(nCount, 0, result, destIdx, nCount.length);
					destIdx += nCount.length;

					if(msgSize == i+1) {
						check = true;
					}
				}
			}// end of for
			
			if(check == false) {
				//batch size와 list size가 같지 않으면 집계를 해본다.
				nCount = executeBatchNotification(con, psUpdateErrorCode, psUpdateRegister);
				result = Arrays.copyOf(result, Math.max(result.length, destIdx + nCount.length));
				System.arraycopy(nCount, 0, result, destIdx, nCount.length);
			}

			return result;
		} catch (BatchUpdateException bExp) {
			try {
				con.rollback();
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured SQLException." + e);
			}

			int[] updateCount = bExp.getUpdateCounts();
			return updateCount;
		} catch (SQLException e) {
			try {
				con.rollback();
			} catch (SQLException e1) {
				logger.error("[reliableSql2511] : Occured SQLException." + e1);
			}
			logger.error("[reliableSql2511] : Occured SQLException." + e);
		} finally {
			try {
				if (psUpdateErrorCode != null) {
					psUpdateErrorCode.close();
				}
				if (psUpdateRegister != null) {
					psUpdateRegister.close();
				}
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured SQLException." + e);
			}
		}
		// Reached only after a non-batch SQLException; returns the last flushed counts, or null if
		// no flush completed.
		return nCount;
	}

	/*
	 * @see com.talrifen.xpush.service.repository.job.sql.QuerySet#
	 * updateHistory(java.sql.Connection,
	 * com.talrifen.xpush.service.notification.type
	 * .ApnsResult[], org.slf4j.Logger)
	 */
	@Override
	public void updateHistory(final Connection connection, final ApnsResult[] resultArray, final Logger logger) {
		// Updates each APNs result's history row one statement at a time and commits once at the
		// end: status code 0 gives RESULT '2', any other code '0', and ERROR_CODE is the status
		// name either way. A failure stops the loop before the commit, is logged, and the
		// connection is closed.
		String sql = "update t_notification set RESULT=?, ERROR_CODE=? where MESSAGE_ID=? and DEVICE_TOKEN=?";
		PreparedStatement query = null;

		try {
			query = connection.prepareStatement(sql);
			for(ApnsResult result : resultArray) {
				String messageId = result.getMessageId();
				String deviceId = result.getDevice();
				String resultValue = "0";
				StatusCode statusCode = result.getStatusCode();
				String errorCode = null;
				if (result.getStatusCode().intValue() == 0) {
					resultValue = "2";
					errorCode = statusCode.toString();
				} else {
					errorCode = statusCode.toString();
				}
				query.setString(1, resultValue);
				query.setString(2, errorCode);
				query.setString(3, messageId);
				query.setString(4, deviceId);
				query.executeUpdate();
			}
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			logger.error("[reliableSql2511] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql2511] : Occured Exception." + e);

		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured Close SQLException." + e);
			}
		}
	}

	/**
	 * Same per-row update for the GCM results of one message: a null error code means success ('2'
	 * with the NoErrorsEncountered name), otherwise '0' with the code's name; the connection is
	 * closed in finally.
	 */
	@Override
	public void updateHistory(final Connection connection,
			final GcmResult[] resultArray, final String messageID,
			final Logger logger) {
		String sql = "update t_notification set RESULT=?, ERROR_CODE=? where MESSAGE_ID=? and DEVICE_TOKEN=?";
		PreparedStatement query = null;

		try {
			query = connection.prepareStatement(sql);
			for(GcmResult result : resultArray) {
				String deviceId = result.getRegistraionId();
				String resultValue = "0";
				GcmErrorCode gcmErrorCode = result.getErrorCode();
				String errorCode = null;
				if (gcmErrorCode == null) {
					resultValue = "2";
					errorCode = StatusCode.NoErrorsEncountered.toString();
				} else {
					errorCode = gcmErrorCode.toString();
				}
				query.setString(1, resultValue);
				query.setString(2, errorCode);
				query.setString(3, messageID);
				query.setString(4, deviceId);
				query.executeUpdate();
			}
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			logger.error("[reliableSql2511] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql2511] : Occured Exception." + e);

		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured Close SQLException." + e);
			}
		}
	}

	/*
	 * @see com.talrifen.xpush.service.repository.job.sql.QuerySet#
	 * registerDevice(java.sql.Connection, java.lang.String, java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public int registerDevice(final Connection connection, final String userId,
			final String deviceToken, String os, String osversion) throws SQLException {
		// Inserts a t_mobile row with REGISTER and ACTIVE set to 'Y' and one timestamp for both
		// registration and modification. Every SQLException, including a duplicate-token
		// constraint violation, propagates to the caller; no commit is issued here and the
		// connection is left open.
		int updated = 0;
		
		String sql = "insert into t_mobile( USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE, REGISTERED_DATE, MODIFIED_DATE) values(?, ?, ?, ?, 'Y', 'Y', ?, ?)";
		PreparedStatement query = null;

		query = connection.prepareStatement(sql);
		try {
		query.setString(1, userId);
		query.setString(2, deviceToken);
		query.setString(3, os);
		query.setString(4, osversion);
		String dateTime = DateUtil.getDateTime();
		query.setString(5, dateTime);
		query.setString(6, dateTime);
		updated = query.executeUpdate();
		} finally {
		if (query != null) {
			query.close();
		}
		}
		return updated;
	}
	
	@Override
	public int registerDevice(final Connection connection, 
			final String projectID, final String bundleID, final String userId,
			final String deviceToken, String os, String osversion) throws SQLException {
		// Project-and-bundle form: a SQLIntegrityConstraintViolationException, such as a token
		// already registered, is logged and gives a return of 0 instead of an exception, while
		// other SQLExceptions still propagate. No commit is issued and the connection stays open.
		int updated = 0;
		
		String sql = "insert into t_mobile( PROJECT_ID, BUNDLE_ID, USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE, REGISTERED_DATE, MODIFIED_DATE) values(?, ?, ?, ?, ?, ?, 'Y', 'Y', ?, ?)";
		PreparedStatement query = null;

		query = connection.prepareStatement(sql);
		query.setString(1, projectID);
		query.setString(2, bundleID);
		query.setString(3, userId);
		query.setString(4, deviceToken);
		query.setString(5, os);
		query.setString(6, osversion);
		String dateTime = DateUtil.getDateTime();
		query.setString(7, dateTime);
		query.setString(8, dateTime);
		
		
		try{
			updated = query.executeUpdate();
		}catch(SQLIntegrityConstraintViolationException e){
			logger.error("[Notification RGST] : Same Device Token" + "\n\t"
					+ "deviceToken:" + deviceToken + "\n\t" 
					+ "projectId:" + projectID + "\n\t"
					+ "userId:" + userId
					+ "\n"
					);
			
		} finally {
			if (query != null) {
				query.close();
			}
		}
		return updated;
	}

	/*
	 * @see com.talrifen.xpush.service.repository.job.sql.QuerySet#
	 * updateDeviceInfo(java.sql.Connection, java.lang.String, boolean)
	 */
	@Override
	public void updateDeviceInfo(final Connection connection, final String deviceId,
			final boolean isRemoved) {
		
		// isRemoved true writes REGISTER 'N' and false writes 'Y'; the update hits every t_mobile
		// row with that token, across all projects, and the connection is closed afterwards.
		String sql = "update t_mobile set REGISTER=?, MODIFIED_DATE=? where DEVICE_TOKEN=?";
		PreparedStatement query = null;
		try {
			query = connection.prepareStatement(sql);
			String strIsRemoved = null;
			if(isRemoved) {
				strIsRemoved = "N";
			} else {
				strIsRemoved = "Y";
			}
			query.setString(1, strIsRemoved);
			query.setString(2,  DateUtil.getDateTime());
			query.setString(3, deviceId);
			query.executeUpdate();
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			logger.error("[reliableSql2511] : Occured SQLException." + e);

		} catch (Exception e) {
			logger.error("[reliableSql2511] : Occured Exception." + e);

		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured Close SQLException." + e);
			}
		}
	}
	
	@Override
	public void updateDeviceInfo(final Connection connection, final String deviceId,
			final String projectID, final String bundleID, final boolean isRemoved) {
		
		// Limits the change to the token's row in one project and bundle; isRemoved maps to 'N' or
		// 'Y' as in the other form.
		String sql = "update t_mobile set REGISTER=?, MODIFIED_DATE=? where DEVICE_TOKEN=? and PROJECT_ID=? and BUNDLE_ID=?";
		PreparedStatement query = null;
		try {
			query = connection.prepareStatement(sql);
			String strIsRemoved = null;
			if(isRemoved) {
				strIsRemoved = "N";
			} else {
				strIsRemoved = "Y";
			}
			query.setString(1, strIsRemoved);
			query.setString(2, DateUtil.getDateTime());
			query.setString(3, deviceId);
			query.setString(4, projectID);
			query.setString(5, bundleID);
			query.executeUpdate();
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			logger.error("[reliableSql2511] : Occured SQLException." + e);

		} catch (Exception e) {
			logger.error("[reliableSql2511] : Occured Exception." + e);

		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured Close SQLException." + e);
			}
		}
	}

	/*
	 * @see com.talrifen.xpush.service.repository.job.sql.QuerySet#
	 * findUnreceivedMessage(java.sql.Connection, java.lang.String)
	 */
	@Override
	public int findUnreceivedMessage(final Connection connection, final String deviceId) {
		// Badge count: the state-'0' delivery rows of every user registered and active on this
		// device token, so a token shared by several users sums all of them. Any error, including
		// a timeout, is logged and gives -1; the connection is always closed.
		String sql = "SELECT COUNT(*) FROM t_user_message WHERE MESSAGE_STATE ='0' and USER_ID in(SELECT USER_ID FROM t_mobile WHERE DEVICE_TOKEN=? AND REGISTER='Y' AND ACTIVE='Y')";
		int nUnreceived = -1;

		PreparedStatement query = null;
		ResultSet resultSet = null;

		try {
			query = connection.prepareStatement(sql);
			query.setString(1, deviceId);
			// The timeout is in seconds; a query that runs past 3 seconds ends in an SQLException
			// and so in -1.
			query.setQueryTimeout(3);
			resultSet = query.executeQuery();
			// COUNT(*) returns exactly one row, so the result of next() is not checked.
			resultSet.next();

			nUnreceived = resultSet.getInt(1);
			return nUnreceived;
		} catch (SQLException e) {
			logger.error("[reliableSql2511] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql2511] : Occured Exception." + e);

		} finally {
			try {
				
				if(resultSet != null){
					resultSet.close();
				}
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured Close SQLException." + e);
			}
		}

		return nUnreceived;
	}
	
	/**
	 * With isBadgeOnlyStateZero false the badge counts states 0 and 1 together, every message not
	 * yet receipted.
	 */
	@Override
	public int findUnreceivedMessage(final Connection connection,final String deviceId, boolean isBadgeOnlyStateZero){
		String sql = null;
		if (isBadgeOnlyStateZero) {
			sql = "SELECT COUNT(*) FROM t_user_message WHERE MESSAGE_STATE ='0' and USER_ID in(SELECT USER_ID FROM t_mobile WHERE DEVICE_TOKEN=? AND REGISTER='Y' AND ACTIVE='Y')";
		} else {
			sql = "SELECT COUNT(*) FROM t_user_message WHERE MESSAGE_STATE !='2' and USER_ID in(SELECT USER_ID FROM t_mobile WHERE DEVICE_TOKEN=? AND REGISTER='Y' AND ACTIVE='Y')";
		}
		int nUnreceived = -1;

		PreparedStatement query = null;
		ResultSet resultSet = null;

		try {
			query = connection.prepareStatement(sql);
			query.setString(1, deviceId);
			query.setQueryTimeout(3);
			resultSet = query.executeQuery();
			resultSet.next();

			nUnreceived = resultSet.getInt(1);
			return nUnreceived;
		} catch (SQLException e) {
			logger.error("[reliableSql2511] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql2511] : Occured Exception." + e);

		} finally {
			try {
				
				if(resultSet != null){
					resultSet.close();
				}
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured Close SQLException." + e);
			}
		}

		return nUnreceived;
	}
	
	/**
	 * Restricts both the delivery rows and the device lookup to projectID, so projectID binds
	 * twice, as parameters 1 and 4, around the token and bundle.
	 */
	@Override
	public int findUnreceivedMessageMultiAppWithProjectID(final Connection connection, final String deviceId,
			final String bundle_id, final String projectID) {
		String sql = null;
		
		sql = "SELECT COUNT(*) FROM t_user_message WHERE MESSAGE_STATE ='0' and PROJECT_ID=? and USER_ID in(SELECT USER_ID FROM t_mobile WHERE DEVICE_TOKEN=? AND BUNDLE_ID=? and PROJECT_ID=? AND REGISTER='Y' AND ACTIVE='Y')";

		int nUnreceived = -1;

		PreparedStatement query = null;
		ResultSet resultSet = null;

		try {
			query = connection.prepareStatement(sql);
			query.setString(1, projectID);
			query.setString(2, deviceId);
			query.setString(3, bundle_id);
			query.setString(4, projectID);
			query.setQueryTimeout(3);
			resultSet = query.executeQuery();
			resultSet.next();

			nUnreceived = resultSet.getInt(1);
			return nUnreceived;
		} catch (SQLException e) {
			logger.error("[reliableSql2511] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql2511] : Occured Exception." + e);

		} finally {
			try {
				
				if(resultSet != null){
					resultSet.close();
				}
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured Close SQLException." + e);
			}
		}

		return nUnreceived;
	}
	
	/**
	 * Project-and-bundle badge with the same state switch: '0' only, or any state except '2'.
	 */
	@Override
	public int findUnreceivedMessageMultiAppWithProjectID(final Connection connection,
			final String deviceId, final String bundle_id, final String projectID, boolean isBadgeOnlyStateZero){
		String sql = null;
		if (isBadgeOnlyStateZero) {
			sql = "SELECT COUNT(*) FROM t_user_message WHERE MESSAGE_STATE ='0' and PROJECT_ID=? and USER_ID in(SELECT USER_ID FROM t_mobile WHERE DEVICE_TOKEN=? AND BUNDLE_ID=? and PROJECT_ID=? AND REGISTER='Y' AND ACTIVE='Y')";
		} else {
			sql = "SELECT COUNT(*) FROM t_user_message WHERE MESSAGE_STATE !='2' and PROJECT_ID=? and USER_ID in(SELECT USER_ID FROM t_mobile WHERE DEVICE_TOKEN=? AND BUNDLE_ID=? and PROJECT_ID=? AND REGISTER='Y' AND ACTIVE='Y')";
		}
		int nUnreceived = -1;

		PreparedStatement query = null;
		ResultSet resultSet = null;

		try {
			query = connection.prepareStatement(sql);
			query.setString(1, projectID);
			query.setString(2, deviceId);
			query.setString(3, bundle_id);
			query.setString(4, projectID);
			query.setQueryTimeout(3);
			resultSet = query.executeQuery();
			resultSet.next();

			nUnreceived = resultSet.getInt(1);
			return nUnreceived;
		} catch (SQLException e) {
			logger.error("[reliableSql2511] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql2511] : Occured Exception." + e);

		} finally {
			try {
				
				if(resultSet != null){
					resultSet.close();
				}
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured Close SQLException." + e);
			}
		}

		return nUnreceived;
	}

	/*
	 * @see com.talrifen.xpush.service.repository.job.sql.QuerySet#
	 * findDeviceInfo(java.sql.Connection, java.util.ArrayList)
	 */
	@Override
	public Map<String, ArrayList> findDeviceInfo(final Connection connection,
			final ArrayList deviceInfoList) {
		// Looks up each result's device token in t_mobile and maps the token to a flat list of
		// four strings per matching row: user ID, OS version, OS, error code. A token found in two
		// rows maps to eight entries; an unknown token maps to an empty list. A later result with
		// the same token replaces the earlier entry, and an item that is neither GcmResult nor
		// ApnsResult is looked up with an empty token.
		Map<String, ArrayList> deviceMap = new HashMap<String, ArrayList>();
		String sql = " SELECT USER_ID, OS_VERSION, OS FROM t_mobile WHERE DEVICE_TOKEN=? ";
		PreparedStatement query = null;
		ResultSet resultSet = null;
		try {
			String userID = "";
			String osVersion = "";
			ArrayList infoList;
			for (Object info : deviceInfoList) {
				String device = "";
				String errorCode = "";
				if (info instanceof GcmResult) {
					device = ((GcmResult) info).getRegistraionId();
					errorCode = ((GcmResult) info).getErrorCode().toString();
				}
				if (info instanceof ApnsResult) {
					device = ((ApnsResult) info).getDevice();
					if(((ApnsResult) info).getProtocol().equals(ApnsProtocol.BINARY)){
						errorCode = ((ApnsResult) info).getStatusCode().toString();
					}else if(((ApnsResult) info).getProtocol().equals(ApnsProtocol.HTTP2)){
						errorCode = ((ApnsResult) info).getHttpResponse().getErrorResponse().getReason();
					}
				}
				// A statement is prepared and closed for each result, since each lookup binds a
				// different token.
				query = connection.prepareStatement(sql);
				query.setString(1, device);
				resultSet = query.executeQuery();
				infoList = new ArrayList<String>();
				while (resultSet.next()) {
					userID = resultSet.getString(1);
					osVersion = resultSet.getString(2);
					String os = resultSet.getString(3);

					infoList.add(userID);
					infoList.add(osVersion);
					infoList.add(os);
					infoList.add(errorCode);

				}
				deviceMap.put(device, infoList);
				if(resultSet != null){
					resultSet.close();
				}
				close(query);
			}
		} catch (SQLException e) {
			// An SQLException ends the loop; the map is returned holding the entries built so far,
			// and the connection is still closed.
			logger.error("[reliableSql2511] : Occured SQLException." + e);
		} finally {
			try {
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured Close SQLException." + e);
			}
		}
		return deviceMap;
	}
	
	@Override
	public Map<String, ArrayList> findDeviceInfoWithProjectID(final Connection connection,
			final ArrayList deviceInfoList) {
		// Same lookup with six entries per matching row: user ID, OS version, OS, error code,
		// project ID, bundle ID. For an ApnsResult the error code here is always the status code
		// name, whatever the protocol.
		Map<String, ArrayList> deviceMap = new HashMap<String, ArrayList>();
		String sql = " SELECT USER_ID, OS_VERSION, PROJECT_ID, BUNDLE_ID, OS FROM t_mobile WHERE DEVICE_TOKEN=? ";
		PreparedStatement query = null;
		ResultSet resultSet = null;
		try {
			String userID = "";
			String bundleID = "";
			String osVersion = "";
			String projectID = "";
			ArrayList infoList;
			for (Object info : deviceInfoList) {
				String device = "";
				String errorCode = "";
				if (info instanceof GcmResult) {
					device = ((GcmResult) info).getRegistraionId();
					errorCode = ((GcmResult) info).getErrorCode().toString();
				}
				if (info instanceof ApnsResult) {
					device = ((ApnsResult) info).getDevice();
					errorCode = ((ApnsResult) info).getStatusCode().toString();
				}
				query = connection.prepareStatement(sql);
				query.setString(1, device);
				resultSet = query.executeQuery();
				infoList = new ArrayList<String>();
				while (resultSet.next()) {
					userID = resultSet.getString(1);
					// osVersion holds OS_VERSION, the second selected column; OS itself is read
					// from column 5.
					osVersion = resultSet.getString(2);
					projectID = resultSet.getString(3);
					bundleID = resultSet.getString(4);
					String os = resultSet.getString(5);

					infoList.add(userID);
					infoList.add(osVersion);
					infoList.add(os);
					infoList.add(errorCode);
					infoList.add(projectID);
					infoList.add(bundleID);

				}
				deviceMap.put(device, infoList);
				if (resultSet != null) {
					resultSet.close();
				}
				close(query);
			}
		} catch (SQLException e) {
			logger.error("[reliableSql2511] : Occured SQLException." + e);
		} finally {
			try {
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql2511] : Occured Close SQLException." + e);
			}
		}
		return deviceMap;
	}
	
	/**
	 * Shared read helper: binds params in order to placeholders 1..n as strings and returns each
	 * row as a list of column values read with getString, whatever the column type. The result set
	 * and statement are closed even when the query fails, but the connection is not. No rows gives
	 * an empty list, never null.
	 */
	private List<List> selectBound(final Connection con, final String sql, final String... params)
			throws SQLException {
		final List<List> list = new ArrayList<List>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement(sql);
			// params.length must match the placeholder count; an extra value has no placeholder to
			// go to, and a missing one leaves a placeholder unbound.
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			rs = ps.executeQuery();
			final int columnCount = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				final List<String> row = new ArrayList<String>();
				for (int i = 1; i <= columnCount; i++) {
					row.add(rs.getString(i));
				}
				list.add(row);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			close(ps);
		}
		return list;
	}

	/**
	 * Null-tolerant close for finally blocks, where the statement may never have been prepared.
	 */
	private void close(PreparedStatement query) throws SQLException {
		if (query != null) {
			query.close();
		}
	}

	/**
	 * Closes the connection passed in; after calling this a method has ended the caller's use of
	 * that connection.
	 */
	private void close(Connection connection) throws SQLException {
		if (connection != null) {
			connection.close();
		}
	}
}
