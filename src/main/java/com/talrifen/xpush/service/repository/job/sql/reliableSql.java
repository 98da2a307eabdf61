/*
 * Stores and queries push-messaging state in SQL tables. Messages go in t_message, per-user
 * delivery rows in t_user_message, topic subscriptions in t_topic, send history in t_notification
 * and devices in t_mobile. Most lookups bind their arguments through prepare and read every column
 * as text through selectPrepared, which closes the statement it is given. Client responses and
 * send results are queued in JDBC batches, flushed every batchAtOnceCount entries and committed
 * with auto-commit switched off. The notification and device methods close the connection they are
 * handed in finally; the message and topic methods never call close on it directly.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the QuerySet operations on top of helpers inherited from plainSql
 * (executeUpdateStatement, selectExecute). Each overload that takes a projectID adds PROJECT_ID to
 * the same statement as its plain counterpart.
 */
public class reliableSql extends plainSql implements QuerySet {

	/**
	 * Instance logger named after the runtime class, so a subclass logs under its own name.
	 * Methods that take a Logger argument shadow this field and log to the caller's logger
	 * instead.
	 */
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	public reliableSql() {
		super();
	}

	/**
	 * Inserts one t_message row with no expiration and no project, binding the five strings in
	 * declaration order. dateTime is written into REGISTER_DATE as given; selectMessageIDList
	 * compares that stored value and the ORDER BY clauses sort on it. The return is the row count
	 * from the inherited executeUpdateStatement.
	 */
	public int insertMessage(Connection con, String msgID, String TopicType, String TopicId, String msgData, String dateTime) throws SQLException {

		String sql = "insert into t_message (MESSAGE_ID,TOPIC_TYPE,TOPIC_ID,MESSAGE_BODY,REGISTER_DATE) values (?, ?, ?, ?, ?)";

		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, msgID);
		ps.setString(2, TopicType);
		ps.setString(3, TopicId);
		ps.setString(4, msgData);
		ps.setString(5, dateTime);
		int nRow = executeUpdateStatement(con, ps);
		return nRow;
	}

	/**
	 * Same insert with PROJECT_ID as the first column. projectID binds at position 1, so every
	 * other value sits one place to the right of where insertMessage puts it.
	 */
	public int insertMessageWithProjectID(Connection con, String msgID, String TopicType, String TopicId, String msgData, String dateTime, String projectID) throws SQLException {

		String sql = "insert into t_message (PROJECT_ID, MESSAGE_ID,TOPIC_TYPE,TOPIC_ID,MESSAGE_BODY,REGISTER_DATE) values (?, ?, ?, ?, ?, ?)";

		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, projectID);
		ps.setString(2, msgID);
		ps.setString(3, TopicType);
		ps.setString(4, TopicId);
		ps.setString(5, msgData);
		ps.setString(6, dateTime);
		int nRow = executeUpdateStatement(con, ps);
		return nRow;
	}

	/**
	 * Variant that also fills EXPIRATION_DATE, bound last at position 6.
	 */
	@Override
	public int insertMessage(Connection con, String msgID, String TopicType, String TopicId, String msgData, String dateTime, String expirationDate) throws SQLException {
		String sql = "insert into t_message("
			+ " MESSAGE_ID, TOPIC_TYPE, TOPIC_ID, MESSAGE_BODY, REGISTER_DATE, EXPIRATION_DATE)"
			+ " values (?, ?, ?, ?, ?, ?)";

		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, msgID);
		ps.setString(2, TopicType);
		ps.setString(3, TopicId);
		ps.setString(4, msgData);
		ps.setString(5, dateTime);
		ps.setString(6, expirationDate);
		int nRow = executeUpdateStatement(con, ps);

		return nRow;
	}

	/**
	 * Project-scoped variant with expiration: seven binds, with projectID first and expirationDate
	 * last.
	 */
	@Override
	public int insertMessageWithProjectID(Connection con, String msgID, String TopicType, String TopicId, String msgData, String dateTime, String expirationDate, String projectID) throws SQLException {
		String sql = "insert into t_message("
			+ " PROJECT_ID, MESSAGE_ID, TOPIC_TYPE, TOPIC_ID, MESSAGE_BODY, REGISTER_DATE, EXPIRATION_DATE)"
			+ " values (?, ?, ?, ?, ?, ?, ?)";

		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, projectID);
		ps.setString(2, msgID);
		ps.setString(3, TopicType);
		ps.setString(4, TopicId);
		ps.setString(5, msgData);
		ps.setString(6, dateTime);
		ps.setString(7, expirationDate);
		int nRow = executeUpdateStatement(con, ps);

		return nRow;
	}

	/**
	 * Removes the t_message row by id only. t_user_message rows for the same MESSAGE_ID are not
	 * touched here; deleteTopicMessage removes those by state.
	 */
	public int deleteMessage(Connection con, String msgID) throws SQLException {
		String sql = "delete from t_message where MESSAGE_ID = ?";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, msgID);
		int nRow = executeUpdateStatement(con, ps);
		return nRow;
	}

	/**
	 * Returns the single matching row as [message_id, topic_type, topic_id, message_body]. Zero
	 * rows and more than one row both yield null, so a caller cannot tell a missing id from a
	 * duplicated one.
	 */
	public List selectMessage(Connection con, String msgID) throws SQLException {
		String sql = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body from t_message where t_message.message_id=?";
		List<List> list = selectPrepared(prepare(con, sql, msgID));
		if(list != null && list.size() == 1)
			return list.get(0);
		return null;
	}

	/**
	 * Project-scoped lookup whose row gains project_id as a fifth column. projectID binds before
	 * msgID, matching the order of the WHERE clause.
	 */
	public List selectMessage(Connection con, String msgID, String projectID) throws SQLException {
		String sql = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body, t_message.project_id from t_message where t_message.project_id=? and t_message.message_id=?";
		List<List> list = selectPrepared(prepare(con, sql, projectID, msgID));
		if(list != null && list.size() == 1)
			return list.get(0);
		return null;
	}

	/**
	 * Lists the ids of messages whose REGISTER_DATE is less than or equal to date. The comparison
	 * runs on the stored values, so date must use the same format the inserts wrote. Each element
	 * is a one-column row list.
	 */
	public List<List> selectMessageIDList(Connection con, String date) throws SQLException {

		String sql = "select message_id from t_message where REGISTER_DATE <=?";

		List<List> list = selectPrepared(prepare(con, sql, date));

		return list;
	}

	/**
	 * Fans one message out to its subscribers. The insert-select adds a t_user_message row in
	 * state '0' for every t_topic row that matches topicType and topicId and has active 'Y'. The
	 * return is the number of rows inserted, for example 3 when three users hold active
	 * subscriptions and 0 when none do.
	 */
	public int insertTopicMessage(Connection con, String msgID, String topicType, String topicId) throws SQLException {
		String sql =
		"insert into t_user_message(user_id,message_id,message_state) "
			+ "select t_topic.USER_ID, ?, '"
			+ "0"
			+ "' from t_topic where t_topic.topic_type = ?"
			+ " and t_topic.topic_id = ?"
			+ " and t_topic.active = '"
			+ "Y"
			+ "'" ;

		// The placeholders run message id (the selected value), then topic type, then topic id, so
		// the arguments are passed in that order.
		int nRow = executeUpdateStatement(con, prepare(con, sql, msgID, topicType, topicId));

		return nRow;
	}

	/**
	 * Project-scoped fan-out. projectID is bound twice: once as the value copied into each new row
	 * and once to restrict the t_topic rows. A subscription held in another project therefore gets
	 * no row.
	 */
	public int insertTopicMessageWithProjectID(Connection con, String msgID, String topicType, String topicId, String projectID) throws SQLException {
		String sql = "insert into t_user_message(project_id,user_id,message_id,message_state) "
			+ "select ?, t_topic.USER_ID, ?, '"
			+ "0"
			+ "' from t_topic where t_topic.project_id = ?"
			+ " and t_topic.topic_type = ?"
			+ " and t_topic.topic_id = ?"
			+ " and t_topic.active = '"
			+ "Y"
			+ "'" ;

		int nRow = executeUpdateStatement(con, prepare(con, sql, projectID, msgID, projectID, topicType, topicId));

		return nRow;
	}
	
	/**
	 * Applies client responses to t_user_message in batches of ten. Every msgList element must be
	 * a PublishableMessage. An ACKN moves state 0 or 1 to 1 and leaves 2 as 2; a RECT sets state 2
	 * only where the current state is 0 or 1. The returned array has one slot per message, filled
	 * with the update counts of each flush. A message with any other action adds no batch entry,
	 * so the trailing slots stay 0.
	 */
	public int[] updateTopicMessage(Connection con, List<Object> msgList, Logger logger) {
		String updateAckn = "update t_user_message"
			+ " set message_state = (case when message_state=0 then 1 when message_state=1 then 1 when message_state=2 then 2 end), check_date=?"
			+ " where user_id=? and message_id=?";

		String updateRect = "update t_user_message set message_state =? , check_date=? where user_id=? and message_id=? and message_state in (?, ?)";

		PreparedStatement psUpdateACKN = null;
		PreparedStatement psUpdateRECT = null;

		int msgSize = msgList.size();
		int nCount[] = null;
		// msgSize is an upper bound on the number of counts, because each message queues at most
		// one entry in one of the two statements.
		int[] result = new int[msgSize];
		try {
			// Auto-commit is turned off so that executeBatch decides when to commit. The flag
			// stays off after this method returns, which affects later use of the same connection.
			if(con.getAutoCommit()) {
				con.setAutoCommit(false);
			}

			psUpdateACKN = con.prepareStatement(updateAckn);
			psUpdateRECT = con.prepareStatement(updateRect);

			XPMessageData xmsg;
			int destIdx = 0;

			boolean check = false;
			
			for (int i = 0; i < msgSize; i++) {
				// The cast throws ClassCastException for any other element type. That exception is
				// not among those caught below, so it leaves the method after finally closes both
				// statements.
				xmsg = ((PublishableMessage) msgList.get(i)).getData();

				String userID = xmsg.getUserId();
				String msgID = xmsg.getMessageId();
				Constants.Action action = xmsg.getAction();

				// The case labels are Constants.Action values. A null action makes the switch
				// throw NullPointerException.
				switch(action) {
					case ACKN:
						psUpdateACKN.setString(1, DateUtil.getDateTime());
						psUpdateACKN.setString(2, userID);
						psUpdateACKN.setString(3, msgID);

						psUpdateACKN.addBatch();

						logger.trace("repositry(" + xmsg.getSessionId () + ") : ACKN userID=" + userID + ", messageID=" + msgID);
						break;
					case RECT:
						// The RECT values are set out of parameter order; all that matters is that
						// all six are set before addBatch. Positions 5 and 6 form the IN list of
						// states allowed to move, here '1' and '0'.
						psUpdateRECT.setString(1, "2");
						psUpdateRECT.setString(5, "1");
						psUpdateRECT.setString(6, "0");
						psUpdateRECT.setString(2, DateUtil.getDateTime());
						psUpdateRECT.setString(3, userID);
						psUpdateRECT.setString(4, msgID);

						psUpdateRECT.addBatch();

						logger.trace("repositry(" + xmsg.getSessionId () + ") : RECT userID=" + userID + ", messageID=" + msgID);
						break;
					default:
						logger.warn("Action of Response must be ACKN or RECT.");
						break;
				}

				// Index 0 never flushes; after that a flush runs at each index that is a multiple
				// of 10. The first flush therefore carries 11 entries (indices 0 to 10) and later
				// ones carry 10. With 25 messages, flushes run at i=10 and i=20, and the last four
				// messages go out after the loop.
				if (i == 0 || i % 10 != 0) {
					continue;
				} else {
					nCount = executeBatch(con, psUpdateACKN, psUpdateRECT);
					
					// Counts are copied in the order executeBatch returns them, with the ACKN
					// statement first and then RECT, not in msgList order. destIdx moves past them
					// so that the next flush appends after them.
					System.arraycopy(nCount, 0, result, destIdx, nCount.length); 
					destIdx = destIdx + nCount.length;
					
					// check records that the last message was already sent by an in-loop flush,
					// for example at i=20 with 21 messages, so the closing flush is skipped.
					if(msgSize == i+1) check = true; 
				}
			}
			
			// Closing flush for whatever was queued after the last in-loop flush. It also runs
			// when nothing was queued, as with an empty msgList.
			if(!check) {
				nCount = executeBatch(con, psUpdateACKN, psUpdateRECT);
				
				System.arraycopy(nCount, 0, result, destIdx, nCount.length); 
			}

			return result;
		} catch(BatchUpdateException bExp) {
			try {
				// The rollback undoes only work since the last commit. Earlier flushes are already
				// committed inside executeBatch, and so is the ACKN half of the failing flush when
				// the RECT batch is the one that failed. The driver's counts from the failing
				// batch are returned in place of result.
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
				// For any other SQLException the return is nCount: the counts of the most recent
				// successful flush only, or null when no flush had completed.
				con.rollback();
			} catch (SQLException e1) {
				logger.error("", e1);
			}
			logger.error("", e);

			return nCount;
		} finally {
			try {
				// Both statements are closed even after a catch block has returned. The connection
				// stays open for the caller.
				if(psUpdateACKN != null) {
					psUpdateACKN.close();
				}
				if(psUpdateRECT != null) {
					psUpdateRECT.close();
				}
			} catch (SQLException e) {
				logger.error("", e);
			}
		}
	}

	/**
	 * Same flow as the fixed-size overload, but the flush interval comes from batchAtOnceCount,
	 * which must be positive. A value of 0 makes i % batchAtOnceCount throw ArithmeticException
	 * from i=1 on.
	 */
	public int[] updateTopicMessage(Connection con, List<Object> msgList, Logger logger, int batchAtOnceCount) {
		String updateAckn = "update t_user_message"
			+ " set message_state = (case when message_state=0 then 1 when message_state=1 then 1 when message_state=2 then 2 end), check_date=?"
			+ " where user_id=? and message_id=?";

		String updateRect = "update t_user_message set message_state =? , check_date=? where user_id=? and message_id=? and message_state in (?, ?)";

		PreparedStatement psUpdateACKN = null;
		PreparedStatement psUpdateRECT = null;

		int msgSize = msgList.size();
		int nCount[] = null;
		int[] result = new int[msgSize];
		try {
			if(con.getAutoCommit()) {
				con.setAutoCommit(false);
			}

			psUpdateACKN = con.prepareStatement(updateAckn);
			psUpdateRECT = con.prepareStatement(updateRect);

			XPMessageData xmsg;
			int destIdx = 0;

			boolean check = false;
			
			for (int i = 0; i < msgSize; i++) {
				xmsg = ((PublishableMessage) msgList.get(i)).getData();

				String userID = xmsg.getUserId();
				String msgID = xmsg.getMessageId();
				Constants.Action action = xmsg.getAction();

				switch(action) {
					case ACKN:
						psUpdateACKN.setString(1, DateUtil.getDateTime());
						psUpdateACKN.setString(2, userID);
						psUpdateACKN.setString(3, msgID);

						psUpdateACKN.addBatch();

						logger.trace("repositry(" + xmsg.getSessionId () + ") : ACKN userID=" + userID + ", messageID=" + msgID);
						break;
					case RECT:
						psUpdateRECT.setString(1, "2");
						psUpdateRECT.setString(5, "1");
						psUpdateRECT.setString(6, "0");
						psUpdateRECT.setString(2, DateUtil.getDateTime());
						psUpdateRECT.setString(3, userID);
						psUpdateRECT.setString(4, msgID);

						psUpdateRECT.addBatch();

						logger.trace("repositry(" + xmsg.getSessionId () + ") : RECT userID=" + userID + ", messageID=" + msgID);
						break;
					default:
						logger.warn("Action of Response must be ACKN or RECT.");
						break;
				}

				// Example with batchAtOnceCount 3 and 7 messages: flushes run at i=3 (four
				// entries) and i=6 (three entries). i=6 is the last index, so check becomes true
				// and no closing flush runs.
				if (i == 0 || i % batchAtOnceCount != 0) {
					continue;
				} else {
					nCount = executeBatch(con, psUpdateACKN, psUpdateRECT);
					
					System.arraycopy(nCount, 0, result, destIdx, nCount.length); 
					destIdx = destIdx + nCount.length;
					
					if(msgSize == i+1) check = true; 
				}
			}
			
			// With 8 messages and the same count, index 7 is still queued after the loop and check
			// is false, so this flush sends it.
			if(!check) {
				nCount = executeBatch(con, psUpdateACKN, psUpdateRECT);
				
				System.arraycopy(nCount, 0, result, destIdx, nCount.length); 
			}

			return result;
		} catch(BatchUpdateException bExp) {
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

			return nCount;
		} finally {
			try {
				if(psUpdateACKN != null) {
					psUpdateACKN.close();
				}
				if(psUpdateRECT != null) {
					psUpdateRECT.close();
				}
			} catch (SQLException e) {
				logger.error("", e);
			}
		}
	}
	
	/**
	 * Picks statements by the protocol's runtime class. For
	 * MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService, every update also matches
	 * the project_id taken from each message. For any other protocol, or null, execution reaches
	 * the user-and-message statements below. Batching, commits and return values follow the
	 * batchAtOnceCount overload.
	 */
	public int[] updateTopicMessage(Connection con, List<Object> msgList, Logger logger, int batchAtOnceCount, PublishProtocol publishProtocol) {
		if(publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {
			String updateAckn_projectID = "update t_user_message"
				+ " set message_state = (case when message_state=0 then 1 when message_state=1 then 1 when message_state=2 then 2 end), check_date=?"
				+ " where project_id=? and user_id=? and message_id=?";

			String updateRect_projectID = "update t_user_message set message_state =? , check_date=? where project_id=? and user_id=? and message_id=? and message_state in (?, ?)";

			PreparedStatement psUpdateACKN_projectID = null;
			PreparedStatement psUpdateRECT_projectID = null;

			int msgSize = msgList.size();
			int nCount[] = null;
			int[] result = new int[msgSize];
			try {
				if(con.getAutoCommit()) {
					con.setAutoCommit(false);
				}

				psUpdateACKN_projectID = con.prepareStatement(updateAckn_projectID);
				psUpdateRECT_projectID = con.prepareStatement(updateRect_projectID);

				XPMessageData xmsg;
				int destIdx = 0;

				boolean check = false;

				for (int i = 0; i < msgSize; i++) {
					xmsg = ((PublishableMessage) msgList.get(i)).getData();

					// projectID is read from each message, so a single batch can mix rows from
					// several projects.
					String projectID = xmsg.getProjectID();
					String userID = xmsg.getUserId();
					String msgID = xmsg.getMessageId();
					Constants.Action action = xmsg.getAction();

					switch(action) {
						case ACKN:
							psUpdateACKN_projectID.setString(1, DateUtil.getDateTime());
							psUpdateACKN_projectID.setString(2, projectID);
							psUpdateACKN_projectID.setString(3, userID);
							psUpdateACKN_projectID.setString(4, msgID);

							psUpdateACKN_projectID.addBatch();

							logger.trace("repositry(" + xmsg.getSessionId () + ") : action=ACKN, projectID=" + projectID + ", userID=" + userID + ", messageID=" + msgID);
							break;
						case RECT:
							// Adding project_id moves the IN-list states to positions 6 and 7 and
							// the row keys to positions 3 to 5.
							psUpdateRECT_projectID.setString(1, "2");
							psUpdateRECT_projectID.setString(6, "1");
							psUpdateRECT_projectID.setString(7, "0");
							psUpdateRECT_projectID.setString(2, DateUtil.getDateTime());
							psUpdateRECT_projectID.setString(3, projectID);
							psUpdateRECT_projectID.setString(4, userID);
							psUpdateRECT_projectID.setString(5, msgID);

							psUpdateRECT_projectID.addBatch();

							logger.trace("repositry(" + xmsg.getSessionId () + ") : action=RECT, projectID=" + projectID + ", userID=" + userID + ", messageID=" + msgID);
							break;
						default:
							logger.warn("Action of Response must be ACKN or RECT.");
							break;
					}

					// Same flush rule as the other overloads: the first flush runs at
					// i=batchAtOnceCount and holds batchAtOnceCount+1 entries.
					if (i == 0 || i % batchAtOnceCount != 0) {
						continue;
					} else {
						nCount = executeBatch(con, psUpdateACKN_projectID, psUpdateRECT_projectID);

						System.arraycopy(nCount, 0, result, destIdx, nCount.length); 
						destIdx = destIdx + nCount.length;

						if(msgSize == i+1) check = true; 
					}
				}

				if(!check) {
					nCount = executeBatch(con, psUpdateACKN_projectID, psUpdateRECT_projectID);

					System.arraycopy(nCount, 0, result, destIdx, nCount.length); 
				}

				return result;
			} catch(BatchUpdateException bExp) {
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

				return nCount;
			} finally {
				try {
					if(psUpdateACKN_projectID != null) {
						psUpdateACKN_projectID.close();
					}
					if(psUpdateRECT_projectID != null) {
						psUpdateRECT_projectID.close();
					}
				} catch (SQLException e) {
					logger.error("", e);
				}
			}
		}

		// Reached only when the protocol is not the project-scoped service, because the branch
		// above returns or throws on every path.
		String updateAckn = "update t_user_message"
			+ " set message_state = (case when message_state=0 then 1 when message_state=1 then 1 when message_state=2 then 2 end), check_date=?"
			+ " where user_id=? and message_id=?";

		String updateRect = "update t_user_message set message_state =? , check_date=? where user_id=? and message_id=? and message_state in (?, ?)";

		PreparedStatement psUpdateACKN = null;
		PreparedStatement psUpdateRECT = null;

		int msgSize = msgList.size();
		int nCount[] = null;
		int[] result = new int[msgSize];
		try {
			if(con.getAutoCommit()) {
				con.setAutoCommit(false);
			}

			psUpdateACKN = con.prepareStatement(updateAckn);
			psUpdateRECT = con.prepareStatement(updateRect);

			XPMessageData xmsg;
			int destIdx = 0;

			boolean check = false;

			for (int i = 0; i < msgSize; i++) {
				xmsg = ((PublishableMessage) msgList.get(i)).getData();

				String userID = xmsg.getUserId();
				String msgID = xmsg.getMessageId();
				Constants.Action action = xmsg.getAction();

				switch(action) {
					case ACKN:
						psUpdateACKN.setString(1, DateUtil.getDateTime());
						psUpdateACKN.setString(2, userID);
						psUpdateACKN.setString(3, msgID);

						psUpdateACKN.addBatch();

						logger.trace("repositry(" + xmsg.getSessionId () + ") : ACKN userID=" + userID + ", messageID=" + msgID);
						break;
					case RECT:
						psUpdateRECT.setString(1, "2");
						psUpdateRECT.setString(5, "1");
						psUpdateRECT.setString(6, "0");
						psUpdateRECT.setString(2, DateUtil.getDateTime());
						psUpdateRECT.setString(3, userID);
						psUpdateRECT.setString(4, msgID);

						psUpdateRECT.addBatch();

						logger.trace("repositry(" + xmsg.getSessionId () + ") : RECT userID=" + userID + ", messageID=" + msgID);
						break;
					default:
						logger.warn("Action of Response must be ACKN or RECT.");
						break;
				}

				if (i == 0 || i % batchAtOnceCount != 0) {
					continue;
				} else {
					nCount = executeBatch(con, psUpdateACKN, psUpdateRECT);

					System.arraycopy(nCount, 0, result, destIdx, nCount.length); 
					destIdx = destIdx + nCount.length;

					if(msgSize == i+1) check = true; 
				}
			}

			if(!check) {
				nCount = executeBatch(con, psUpdateACKN, psUpdateRECT);

				System.arraycopy(nCount, 0, result, destIdx, nCount.length); 
			}

			return result;
		} catch(BatchUpdateException bExp) {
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

			return nCount;
		} finally {
			try {
				if(psUpdateACKN != null) {
					psUpdateACKN.close();
				}
				if(psUpdateRECT != null) {
					psUpdateRECT.close();
				}
			} catch (SQLException e) {
				logger.error("", e);
			}
		}
	}

	/**
	 * Runs the ACKN batch and commits, then runs the RECT batch and commits again, so the two
	 * halves of one flush commit separately. The method is synchronized on this instance, so
	 * flushes from threads sharing one reliableSql never overlap, even on different connections.
	 * The counts are combined by IntArrayUtil.attach, and both batches are cleared so the next
	 * flush starts with empty queues.
	 */
	private synchronized int[] executeBatch(Connection con, PreparedStatement psUpdateACKN, PreparedStatement psUpdateRECT) throws SQLException {
		int[] updateACKNCount = psUpdateACKN.executeBatch();

		// Commits only when auto-commit is off; with auto-commit on, the driver commits each
		// statement itself.
		if (!con.getAutoCommit()) {
			con.commit();
		}

		int[] updateRECTCount = psUpdateRECT.executeBatch();

		if (!con.getAutoCommit()) {
			con.commit();
		}
		
		int[] nCount = IntArrayUtil.attach(updateACKNCount, updateRECTCount);
		
		psUpdateACKN.clearBatch();
		psUpdateRECT.clearBatch();

		return nCount;
	}

	/**
	 * Deletes a message's delivery rows only where they are in state msgState; rows for the same
	 * message in other states remain.
	 */
	public int deleteTopicMessage(Connection con, String msgID, String msgState) throws SQLException {
		String sql = "delete from t_user_message where MESSAGE_ID = ? and MESSAGE_STATE = ?";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, msgID);
		ps.setString(2, msgState);
		int nRow = executeUpdateStatement(con, ps);
		return nRow;
	}

	/**
	 * Returns full message rows for topicType and topicID whose t_user_message row for userID is
	 * in state '0', oldest REGISTER_DATE first. The bind order topicType, topicID, userID fills
	 * the two outer placeholders and then the one in the subquery.
	 */
	public List<List> selectNotReceivedMessage(Connection con, String userID, String topicType, String topicID) throws SQLException {
		String sql = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body"
			+ " from t_message where t_message.topic_type=?"
			+ " and t_message.topic_id=?"
			+ " and t_message.message_id in ( select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
			+ " and t_user_message.message_state='"
			+ "0"
			+ "')"
			+ " ORDER BY REGISTER_DATE";

		List<List> list = selectPrepared(prepare(con, sql, topicType, topicID, userID));
		return list;
	}

	/**
	 * When isRequestOnlyStateZero is true, only state '0' rows are kept. When it is false, the
	 * filter accepts every state except '2', which includes the state '1' rows that ACKN leaves
	 * behind.
	 */
	@Override
	public List<List> selectNotReceivedMessage(Connection con, String userID, String topicType, String topicID, boolean isRequestOnlyStateZero) throws SQLException {
		String sql = null;
		if(isRequestOnlyStateZero) {
			sql = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body"
				+ " from t_message where t_message.topic_type=?"
				+ " and t_message.topic_id=?"
				+ " and t_message.message_id in ( select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
				+ " and t_user_message.message_state='"
				+ "0"
				+ "')"
				+ " ORDER BY REGISTER_DATE";
		} else {
			sql = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body"
				+ " from t_message where t_message.topic_type=?"
				+ " and t_message.topic_id=?"
				+ " and t_message.message_id in ( select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
				+ " and t_user_message.message_state!='"
				+ "2"
				+ "')"
				+ " ORDER BY REGISTER_DATE";
		}

		logger.debug("sql = " + sql);

		List<List> list = selectPrepared(prepare(con, sql, topicType, topicID, userID));
		return list;
	}

	/**
	 * The project filter applies to t_message only; the subquery still matches t_user_message by
	 * user alone. The binding order is therefore topicType, topicID, projectID, userID.
	 */
	@Override
	public List<List> selectNotReceivedMessage(Connection con, String projectID, String userID, String topicType, String topicID, boolean isRequestOnlyStateZero) throws SQLException {
		String sql = null;
		if(isRequestOnlyStateZero) {
			sql = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body, t_message.project_id from t_message where"
				+ " t_message.topic_type=?"
				+ " and t_message.topic_id=?"
				+ " and t_message.project_id=?"
				+ " and t_message.message_id in ( select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
				+ " and t_user_message.message_state='"
				+ "0"
				+ "')"
				+ " ORDER BY REGISTER_DATE";
		} else {
			sql = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body, t_message.project_id from t_message where"
				+ " t_message.topic_type=?"
				+ " and t_message.topic_id=?"
				+ " and t_message.project_id=?"
				+ " and t_message.message_id in ( select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
				+ " and t_user_message.message_state!='"
				+ "2"
				+ "')"
				+ " ORDER BY REGISTER_DATE";
		}

		logger.debug("sql = " + sql);
		List<List> list = selectPrepared(prepare(con, sql, topicType, topicID, projectID, userID));
		return list;
	}

	/**
	 * Unlike the topic variants, this query has no ORDER BY, so rows come in whatever order the
	 * database returns them.
	 */
	public List<List> selectNotReceivedMessageAll(Connection con, String userID) throws SQLException {
		String sql = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body"
			+ " from t_message where t_message.message_id in "
			+ "(select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
			+ " and t_user_message.message_state='" + "0" + "')";

		List<List> list = selectPrepared(prepare(con, sql, userID));
		return list;
	}

	/**
	 * Reads ids straight from t_user_message without checking that the matching t_message row
	 * still exists.
	 */
	public List<List> selectNotReceivedMessageIDList(Connection con, String userID) throws SQLException {
		String sql = "select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
			+ " and t_user_message.message_state='" + "0" + "'";

		List<List> list = selectPrepared(prepare(con, sql, userID));
		return list;
	}

	/**
	 * Returns the ids as plain strings rather than row lists. An empty result yields null rather
	 * than an empty list, so callers must check for null.
	 */
	@Override
	public List<String> selectNotReceivedMessageIDTopicList(Connection con, String userID, String topicType, String topicId) throws SQLException {
		List<String> returnList = null;

		String sql = "select t_message.message_id"
			+ " from t_message where t_message.topic_type=?"
			+ " and t_message.topic_id=?"
			+ " and t_message.message_id in ( select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
			+ " and t_user_message.message_state='"
			+ "0"
			+ "') "
			+ " ORDER BY REGISTER_DATE";

		List<List> list = selectPrepared(prepare(con, sql, topicType, topicId, userID));

		if(list.size() > 0) {
			returnList = new ArrayList<String>();
			for (List strings : list) {
				returnList.add((String)strings.get(0));
			}
		}
		list = null;

		return returnList;
	}

	/**
	 * Same null-on-empty contract as the overload above. The flag switches between state '0' only
	 * and every state except '2'.
	 */
	@Override
	public List<String> selectNotReceivedMessageIDTopicList(Connection con, String userID, String topicType, String topicId, boolean isRequestOnlyStateZero) throws SQLException {
		List<String> returnList = null;

		String sql = null;
		if(isRequestOnlyStateZero) {
			sql = "select t_message.message_id"
				+ " from t_message where t_message.topic_type=?"
				+ " and t_message.topic_id=?"
				+ " and t_message.message_id in ( select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
				+ " and t_user_message.message_state='"
				+ "0"
				+ "') "
				+ " ORDER BY REGISTER_DATE";
		} else {
			sql = "select t_message.message_id"
				+ " from t_message where t_message.topic_type=?"
				+ " and t_message.topic_id=?"
				+ " and t_message.message_id in ( select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
				+ " and t_user_message.message_state!='"
				+ "2"
				+ "') "
				+ " ORDER BY REGISTER_DATE";
		}
		logger.debug("[REQD] selectNotReceivedMessageIDTopicList sql=" + sql);

		List<List> list = selectPrepared(prepare(con, sql, topicType, topicId, userID));

		if(list.size() > 0) {
			returnList = new ArrayList<String>();
			for (List strings : list) {
				returnList.add((String)strings.get(0));
			}
		}
		list = null;

		return returnList;
	}

	/**
	 * The subquery is also project-scoped here, so projectID binds twice. The five binds are
	 * topicType, topicId, projectID, projectID, userID.
	 */
	@Override
	public List<String> selectNotReceivedMessageIDTopicList(Connection con, String projectID, String userID, String topicType, String topicId, boolean isRequestOnlyStateZero) throws SQLException {
		List<String> returnList = null;

		String sql = null;
		if(isRequestOnlyStateZero) {
			sql = "select t_message.message_id"
				+ " from t_message where t_message.topic_type=?"
				+ " and t_message.topic_id=?"
				+ " and t_message.project_id=?"
				+ " and t_message.message_id in ( select t_user_message.message_id from t_user_message  where t_user_message.project_id=?"
				+ " and t_user_message.user_id=?"
				+ " and t_user_message.message_state='"
				+ "0"
				+ "')"
				+ " ORDER BY REGISTER_DATE";
		} else {
			sql = "select t_message.message_id"
				+ " from t_message where t_message.topic_type=?"
				+ " and t_message.topic_id=?"
				+ " and t_message.project_id=?"
				+ " and t_message.message_id in ( select t_user_message.message_id from t_user_message  where t_user_message.project_id=?"
				+ " and t_user_message.user_id=?"
				+ " and t_user_message.message_state!='"
				+ "2"
				+ "')"
				+ " ORDER BY REGISTER_DATE";
		}
		logger.debug("[REQD] selectNotReceivedMessageIDTopicList sql=" + sql);

		List<List> list = selectPrepared(prepare(con, sql, topicType, topicId, projectID, projectID, userID));

		if(list.size() > 0) {
			returnList = new ArrayList<String>();
			for (List strings : list) {
				returnList.add((String)strings.get(0));
			}
		}
		list = null;

		return returnList;
	}

	/**
	 * COUNT returns one row even when nothing matches, so the result is normally 0 or more; -1
	 * appears only if the query yields no row at all. The count arrives as text from
	 * selectPrepared and is parsed with Long.parseLong.
	 */
	public long countNotReceivedMessage(Connection con, String userID) throws SQLException {
		String sql = "select COUNT(t_user_message.message_id) from t_user_message where t_user_message.user_id=?"
			+ " and t_user_message.message_state='" + "0" + "'";

		List<List> list = selectPrepared(prepare(con, sql, userID));
		if(list.size() > 0) {
			List row = list.get(0);
			return Long.parseLong((String) row.get(0));
		}
		return -1;
	}

	/**
	 * Counts one topic's messages in state '0' for userID, with the same -1 fallback as
	 * countNotReceivedMessage.
	 */
	public long countNotReceivedMessageTopic(Connection con, String userID, String topicType, String topicID) throws SQLException {
		String sql =
			"select count(t_message.message_id) from t_message "
			+ "where t_message.topic_type=?"
			+ " and t_message.topic_id=?"
			+ " and t_message.message_id in ( select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
			+ " and t_user_message.message_state='"
			+ "0" + "')";

		List<List> list = selectPrepared(prepare(con, sql, topicType, topicID, userID));
		if(list.size() > 0) {
			List row = list.get(0);
			return Long.parseLong((String) row.get(0));
		}
		return -1;
	}

	/**
	 * Same count with the state filter chosen by the flag: '0' only, or every state except '2'.
	 */
	@Override
	public long countNotReceivedMessageTopic(Connection con, String userID, String topicType, String topicID, boolean isRequestOnlyStateZero) throws SQLException {
		String sql = null;
		if(isRequestOnlyStateZero) {
			sql =
				"select count(t_message.message_id) from t_message "
				+ "where t_message.topic_type=?"
				+ " and t_message.topic_id=?"
				+ " and t_message.message_id in ( select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
				+ " and t_user_message.message_state='"
				+ "0" + "')";
		} else {
			sql =
				"select count(t_message.message_id) from t_message "
				+ "where t_message.topic_type=?"
				+ " and t_message.topic_id=?"
				+ " and t_message.message_id in ( select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
				+ " and t_user_message.message_state!='"
				+ "2" + "')";
		}

		logger.debug("[REQD] sql=" + sql);

		List<List> list = selectPrepared(prepare(con, sql, topicType, topicID, userID));
		if(list.size() > 0) {
			List row = list.get(0);
			return Long.parseLong((String) row.get(0));
		}
		return -1;
	}
	/**
	 * Adds t_message.project_id to the outer filter; the subquery is still matched by user alone.
	 */
	@Override
	public long countNotReceivedMessageTopic(Connection con, String projectID, String userID, String topicType, String topicID, boolean isRequestOnlyStateZero) throws SQLException {
		String sql = null;
		if(isRequestOnlyStateZero) {
			sql =
				"select count(t_message.message_id) from t_message "
				+ "where t_message.topic_type=?"
				+ " and t_message.topic_id=?"
				+ " and t_message.project_id=?"
				+ " and t_message.message_id in ( select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
				+ " and t_user_message.message_state='"
				+ "0" + "')";
		} else {
			sql =
				"select count(t_message.message_id) from t_message "
				+ "where t_message.topic_type=?"
				+ " and t_message.topic_id=?"
				+ " and t_message.project_id=?"
				+ " and t_message.message_id in ( select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
				+ " and t_user_message.message_state!='"
				+ "2" + "')";
		}

		logger.debug("[REQD] sql=" + sql);

		List<List> list = selectPrepared(prepare(con, sql, topicType, topicID, projectID, userID));
		if(list.size() > 0) {
			List row = list.get(0);
			return Long.parseLong((String) row.get(0));
		}
		return -1;
	}

	/**
	 * Builds the WHERE clause piece by piece, treats "*" in topicType, topicID or userID as no
	 * filter for that column, and groups the counts per topic. Each filter ends in "and", so the
	 * final message_state test always completes the clause. Example: topicType "*", topicID
	 * "news", userID "u1" produces "where t_message.topic_id=? and t_message.message_id in (select
	 * ... where t_user_message.user_id=? and t_user_message.message_state='0' ) GROUP BY ..." with
	 * params [news, u1].
	 */
	public List<List> countNotReceivedMessageUserTopic(Connection con, String userID, String topicType, String topicID) throws SQLException {
		StringBuffer sBuffer = new StringBuffer();
		List<String> params = new ArrayList<String>();
		sBuffer.append("select t_message.topic_type, t_message.topic_id, count(t_message.message_id) from t_message");
		sBuffer.append(" where ");

		// A null argument throws NullPointerException from equals, so callers pass "*" to drop a
		// filter.
		if(!topicType.equals("*")) {
			sBuffer.append(" t_message.topic_type=? and");
			params.add(topicType);
		}

		if (!topicID.equals("*")) {
			sBuffer.append(" t_message.topic_id=? and");
			params.add(topicID);
		}
		sBuffer.append(" t_message.message_id in (");
			sBuffer.append(" select t_user_message.message_id from t_user_message");
			sBuffer.append(" where ");
		
		if(!userID.equals("*")) {
			sBuffer.append(" t_user_message.user_id=? and ");
			params.add(userID);
		}
			sBuffer.append(" t_user_message.message_state='0' )");
		
		sBuffer.append(" GROUP BY t_message.topic_type, t_message.topic_id");
		
		String sql = sBuffer.toString();
		
		// params grows in the same order the placeholders are appended, which keeps the positional
		// binds in prepare aligned.
		List<List> list = selectPrepared(prepare(con, sql, params.toArray(new String[params.size()])));

		return list;
	}

	/**
	 * Same builder with the state test chosen by the flag: '0' only, or every state except '2'.
	 */
	@Override
	public List<List> countNotReceivedMessageUserTopic(Connection con, String userID, String topicType, String topicID, boolean isRequestOnlyStateZero) throws SQLException {
		StringBuffer sBuffer = new StringBuffer();
		List<String> params = new ArrayList<String>();
		sBuffer.append("select t_message.topic_type, t_message.topic_id, count(t_message.message_id) from t_message");
		sBuffer.append(" where ");

		if(!topicType.equals("*")) {
			sBuffer.append(" t_message.topic_type=? and");
			params.add(topicType);
		}

		if (!topicID.equals("*")) {
			sBuffer.append(" t_message.topic_id=? and");
			params.add(topicID);
		}
		sBuffer.append(" t_message.message_id in (");
		sBuffer.append(" select t_user_message.message_id from t_user_message");
		sBuffer.append(" where ");

		if(!userID.equals("*")) {
			sBuffer.append(" t_user_message.user_id=? and ");
			params.add(userID);
		}
		if(isRequestOnlyStateZero) {
			sBuffer.append(" t_user_message.message_state='0' )");
		} else {
			sBuffer.append(" t_user_message.message_state!='2' )");
		}

		sBuffer.append(" GROUP BY t_message.topic_type, t_message.topic_id");

		String sql = sBuffer.toString();

		List<List> list = selectPrepared(prepare(con, sql, params.toArray(new String[params.size()])));

		return list;
	}

	/**
	 * Same builder with an added project filter on t_user_message.
	 */
	@Override
	public List<List> countNotReceivedMessageUserTopic(Connection con, String projectID, String userID, String topicType, String topicID, boolean isRequestOnlyStateZero) throws SQLException {
		StringBuffer sBuffer = new StringBuffer();
		List<String> params = new ArrayList<String>();
		sBuffer.append("select t_message.topic_type, t_message.topic_id, count(t_message.message_id) from t_message");
		sBuffer.append(" where ");

		if(!topicType.equals("*")) {
			sBuffer.append(" t_message.topic_type=? and");
			params.add(topicType);
		}

		if (!topicID.equals("*")) {
			sBuffer.append(" t_message.topic_id=? and");
			params.add(topicID);
		}
		sBuffer.append(" t_message.message_id in (");
		sBuffer.append(" select t_user_message.message_id from t_user_message");
		sBuffer.append(" where ");

		// projectID is applied only together with a concrete userID. With userID "*" no project
		// filter is added and the counts span every project.
		if(!userID.equals("*")) {
			sBuffer.append(" t_user_message.user_id=? and ");
			params.add(userID);
			sBuffer.append(" t_user_message.project_id=? and ");
			params.add(projectID);
		}
		if(isRequestOnlyStateZero) {
			sBuffer.append(" t_user_message.message_state='0' )");
		} else {
			sBuffer.append(" t_user_message.message_state!='2' )");
		}

		sBuffer.append(" GROUP BY t_message.topic_type, t_message.topic_id");

		String sql = sBuffer.toString();

		List<List> list = selectPrepared(prepare(con, sql, params.toArray(new String[params.size()])));

		return list;
	}

	/**
	 * Lists one user's active subscriptions ('Y') within one project as [topic_type, topic_id]
	 * rows.
	 */
	public List<List> listTopic(Connection con, String projectID, String userID, Logger logger) throws SQLException {
		StringBuffer sBuffer = new StringBuffer();

		sBuffer.append("select t_topic.topic_type, t_topic.topic_id from t_topic");
		sBuffer.append(" where");
		sBuffer.append(" t_topic.project_id=? and");
		sBuffer.append(" t_topic.user_id=? and");
		sBuffer.append(" t_topic.active='Y'");

		String sql = sBuffer.toString();

		logger.debug("[reliableSql] : query-" + sql);

		List<List> list = selectPrepared(prepare(con, sql, projectID, userID));

		return list;
	}

	/**
	 * Counts the delivery rows of one message that are in one state, returning -1 only if no row
	 * comes back.
	 */
	public long countUserMessage(Connection con, String msgID, String msgState) throws SQLException {
		String sql = "select COUNT(message_id) from t_user_message where MESSAGE_ID =?"
			+ " and message_state=?";

		List<List> list = selectPrepared(prepare(con, sql, msgID, msgState));
		if(list.size() > 0) {
			List row = list.get(0);
			return Long.parseLong((String) row.get(0));
		}
		return -1;
	}

	//----------- Mobile repository
	public int selectOne(Connection con, String sql) throws SQLException
	{
		// Runs raw SQL through the inherited selectExecute and parses the first column of the
		// first row as an int, or returns -1 when there is no row. The query must return a numeric
		// first column, or parseInt throws NumberFormatException.
		List<List> list = selectExecute(con, sql);
		if(list.size() > 0) {
			List row = list.get(0);
			return Integer.parseInt((String) row.get(0));
		}
		return -1;
	}

	/**
	 * Returns an empty buffer for a null or empty value. Otherwise it returns columnName=value
	 * with the value inserted as written, without quotes or binding.
	 */
	private StringBuffer whereString(String columnName, String value) {
		StringBuffer sBuffer = new StringBuffer();

		if(value != null && value.length() > 0) {
			sBuffer.append(columnName + "=" + value + "");
		}

		return sBuffer;
	}

	public List<List> selectTopic(Connection con, String userID, String topicType, String topicId) throws SQLException
	{
		// Returns every t_topic row for the user and topic, active or not, as [id, user_id,
		// topic_type, topic_id, register_date, active]. That id is the key taken by updateTopic
		// and deleteTopicById.
		StringBuffer sBuffer = new StringBuffer();

		sBuffer.append("select id, user_id,topic_type, topic_id, register_date, active from t_topic");
		sBuffer.append(" where user_id=?");
		sBuffer.append(" and topic_type=?");
		sBuffer.append(" and topic_id=?");

		String sql = sBuffer.toString();
		List<List> list = selectPrepared(prepare(con, sql, userID, topicType, topicId));

		return list;
	}
	/**
	 * The column list gains project_id in second place, so any caller reading the row by index
	 * must shift the later positions by one.
	 */
	@Override
	public List<List> selectTopic(Connection con, String projectID, String userID, String topicType, String topicId) throws SQLException
	{
		StringBuffer sBuffer = new StringBuffer();

		sBuffer.append("select id, project_id, user_id,topic_type, topic_id, register_date, active from t_topic");
		sBuffer.append(" where user_id=?");
		sBuffer.append(" and project_id=?");
		sBuffer.append(" and topic_type=?");
		sBuffer.append(" and topic_id=?");

		String sql = sBuffer.toString();
		List<List> list = selectPrepared(prepare(con, sql, userID, projectID, topicType, topicId));

		return list;
	}

	/**
	 * Delegates with active 'Y', so a new subscription takes effect at once.
	 */
	public int insertTopic(Connection con, String userID, String topicType, String topicId, String date) throws SQLException
	{
		return insertTopic(con, userID, topicType, topicId, date, "Y");
	}

	/**
	 * Writes date into both register_date and modified_date.
	 */
	public int insertTopic(Connection con, String userID, String topicType, String topicId, String date, String active) throws SQLException
	{
		String sql = "insert into t_topic(user_id, topic_type, topic_id, register_date, modified_date, active) values "
			+ "(?, ?, ?, ?, ?, ?)";

		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, userID);
		ps.setString(2, topicType);
		ps.setString(3, topicId);
		ps.setString(4, date);
		ps.setString(5, date);
		ps.setString(6, active);
		int nRow = executeUpdateStatement(con, ps);

		return nRow;
	}
	/**
	 * Project-scoped insert: projectID is bound first and date fills both date columns.
	 */
	@Override
	public int insertTopic(Connection con, String projectID, String userID, String topicType, String topicId, String date, String active) throws SQLException
	{
		String sql = "insert into t_topic(project_id, user_id, topic_type, topic_id, register_date, modified_date, active) values "
			+ "(?, ?, ?, ?, ?, ?, ?)";

		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, projectID);
		ps.setString(2, userID);
		ps.setString(3, topicType);
		ps.setString(4, topicId);
		ps.setString(5, date);
		ps.setString(6, date);
		ps.setString(7, active);
		int nRow = executeUpdateStatement(con, ps);

		return nRow;
	}

	/**
	 * Rewrites user, topic, modified_date and active on the t_topic row with this id, leaving
	 * register_date unchanged. index is a long, so it goes into the SQL text as a number while the
	 * other values are bound.
	 */
	public int updateTopic(Connection con, String userID, String topicType, String topicId, String date, String active, long index) throws SQLException
	{
		String sql = "update t_topic set user_id=?, topic_type=?, topic_id=?"
			+ ", modified_date=?, active=? where id=" + index;

		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, userID);
		ps.setString(2, topicType);
		ps.setString(3, topicId);
		ps.setString(4, date);
		ps.setString(5, active);
		int nRow = executeUpdateStatement(con, ps);

		return nRow;
	}

	/**
	 * Project-scoped form of updateTopic; projectID binds at position 1 and shifts the other
	 * values by one.
	 */
	@Override
	public int updateTopic(Connection con, String projectID, String userID, String topicType, String topicId, String date, String active, long index) throws SQLException
	{
		String sql = "update t_topic set project_id=?, user_id=?, topic_type=?, topic_id=?"
			+ ", modified_date=?, active=? where id=" + index;

		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, projectID);
		ps.setString(2, userID);
		ps.setString(3, topicType);
		ps.setString(4, topicId);
		ps.setString(5, date);
		ps.setString(6, active);
		int nRow = executeUpdateStatement(con, ps);

		return nRow;
	}

	/**
	 * Builds the SQL from the numeric id and passes the string to the inherited
	 * executeUpdateStatement overload that takes SQL text.
	 */
	public int deleteTopicById(Connection con, long id) throws SQLException
	{
		String sql = "delete from t_topic where id =" + id;
		int nRow = executeUpdateStatement(con, sql);

		return nRow;
	}

	/**
	 * Deletes the matching subscriptions whatever their active flag; the return is the number of
	 * rows removed.
	 */
	public int deleteTopic(Connection con, String userID, String topicType, String topicId) throws SQLException
	{
		String sql = "delete from t_topic where user_id =?" +
			" and topic_type =?" +
			" and topic_id =?";

		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, userID);
		ps.setString(2, topicType);
		ps.setString(3, topicId);
		int nRow = executeUpdateStatement(con, ps);

		return nRow;
	}

	/**
	 * Removes every subscription the user holds, across all topics.
	 */
	public int deleteTopicByUserId(Connection con, String userID) throws SQLException
	{
		String sql = "delete from t_topic where user_id =?";

		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, userID);
		int nRow = executeUpdateStatement(con, ps);

		return nRow;
	}

	//----------- Notification repository
	@Override
	public void recordNotification(Connection connection, Notification notification, Topic topic) {
		// Writes one t_notification row per device token, with RESULT '0' and ERROR_CODE null.
		// updateResult or updateHistory later overwrites these values once the send outcome is
		// known.
		String recordMessageToDb =
			"insert into t_notification(MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE) values(?, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement query = null;

		try {
			query = connection.prepareStatement(recordMessageToDb);

			// Each device gets its own executeUpdate, and CHECK_DATE is read per row, so
			// timestamps can differ slightly between devices. When auto-commit is off, a single
			// commit at the end covers all the rows.
			for (String deviceid : notification.getDeviceIDs()) {
				query.setString(1, notification.getMessageId());
				query.setString(2, deviceid); //Device token
				query.setString(3, topic.getType()); //Topic type
				query.setString(4, topic.getId()); //Topic id
				query.setString(5, notification.getMessage()); //Message body
				String datetime = DateUtil.getDateTimeString(System.currentTimeMillis());
				query.setString(6, datetime); //Date time information
				String result = "0";
				query.setString(7, result); //Result (success or failure of sending message to APN or GCM (Default:failure('0'))
				query.setString(8, null); // Error code (Default:null)

				query.executeUpdate();
			}

			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			// Failures are logged and swallowed, so the caller is not told which rows were
			// written.
			logger.error("[reliableSql] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql] : Occured Exception." + e);
		} finally {
			try {
				// The connection is closed along with the statement, so the caller must not use it
				// after this call.
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured Close SQLException." + e);
			}
		}
	}

	/**
	 * @param connection Db connection
	 * @param notification message to be sent
	 * @param topic topic type and id 
	 * @return insert rows
	 */
	public int[] recordNotification(Connection connection, Notification notification, Topic topic, int batchAtOnceCount) {
		// Batch form of recordNotification: the same rows are queued and executed every
		// batchAtOnceCount devices, with a commit after each flush. It returns one count slot per
		// device token.
		String recordMessageToDb =
			"insert into t_notification(MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE) values(?, ?, ?, ?, ?, ?, ?, ?)";

		PreparedStatement query = null;
		boolean check = false;
		// deviceCount sizes insertCount. A null device array throws NullPointerException here,
		// before any try block.
		int deviceCount = notification.getDeviceIDs().length;
		int insertCount[] = new int[deviceCount];
		int destIdx = 0;
		
		try {
			// Switching auto-commit off has its own try, so a failure there is only logged. The
			// inserts then still run, and each statement commits on its own.
			if (connection.getAutoCommit()) {
				connection.setAutoCommit(false);
			}
		} catch (SQLException e) {
			logger.error("[reliableSql] : Occured SQLException." + e);
		}

		try {
			query = connection.prepareStatement(recordMessageToDb);

			for (int i = 0; i < deviceCount; i++) {
				// getDeviceIDs() is called again on each pass; the loop bound was fixed in
				// deviceCount before the loop.
				String deviceid = notification.getDeviceIDs()[i];
				query.setString(1, notification.getMessageId());
				query.setString(2, deviceid); //Device token
				query.setString(3, topic.getType()); //Topic type
				query.setString(4, topic.getId()); //Topic id
				query.setString(5, notification.getMessage()); //Message body
				String datetime = DateUtil.getDateTimeString(System.currentTimeMillis());
				query.setString(6, datetime); //Date time information
				String result = "0"; 
				query.setString(7, result); //Result (success or failure of sending message to APN or GCM (Default:failure('0'))
				query.setString(8, null); // Error code (Default:null)

				query.addBatch();
				
				// Same flush rule as updateTopicMessage. With batchAtOnceCount 2 and 5 devices,
				// flushes run at i=2 (three rows) and i=4 (two rows); i=4 is the last index, so
				// check stops the closing flush.
				if (i == 0 || i % batchAtOnceCount != 0) {
					continue;
				} else {
					int[] batchCount = query.executeBatch();
					System.arraycopy(batchCount, 0, insertCount, destIdx, batchCount.length);
					destIdx = destIdx + batchCount.length;
					
					if(!connection.getAutoCommit()) {
						connection.commit();
					}

					if(deviceCount == i+1) check = true; 
				}
			}

			if(!check) {
				int[] batchCount = query.executeBatch();
				System.arraycopy(batchCount, 0, insertCount, destIdx, batchCount.length);
				
				if(!connection.getAutoCommit()) {
					connection.commit();
				}
			}
		} catch (BatchUpdateException bExp) {
			// Only rows written since the last commit are rolled back; earlier flushes stay. The
			// driver's counts for the failing batch replace insertCount as the return value.
			try {
				connection.rollback();
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured SQLException." + e);
			}

			logger.error("[reliableSql] : Occured BatchUpdateException." + bExp);

			int[] updateCount = bExp.getUpdateCounts();
			return updateCount;
		} catch (SQLException e) {
			// Any other SQLException is logged without a rollback, and the partly filled
			// insertCount is returned below; unfilled slots stay 0.
			logger.error("[reliableSql] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql] : Occured Exception." + e);
		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured Close SQLException." + e);
			}
		}

		return insertCount;
	}

	@Override
	public int[] recordNotificationMultiAppWithProjectID(Connection connection, NotificationMultiAppWithProjectID notificationMultiAppWithProjectID, Topic topic, int batchAtOnceCount) {
		// Multi-app batch insert. Device tokens come from a map of token to [projectID, bundleId],
		// and each row also records PROJECT_ID and BUNDLE_ID.
		String recordMessageToDb =
			"insert into t_notification(MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE, PROJECT_ID, BUNDLE_ID) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		PreparedStatement query = null;
		boolean check = false;
		// The map is sized here and cast to HashMap below. Any other map type makes the cast throw
		// ClassCastException, which the Exception catch logs before insertCount is returned as all
		// zeros.
		int deviceCount = notificationMultiAppWithProjectID.getDeviceIDs().size();
		int insertCount[] = new int[deviceCount];
		int i = 0;

		try {
			if (connection.getAutoCommit()) {
				connection.setAutoCommit(false);
			}
		} catch (SQLException e) {
			logger.error("[reliableSql] : Occured SQLException." + e);
		}
		
		try {
			query = connection.prepareStatement(recordMessageToDb);
			
			HashMap<String, List> maps = (HashMap<String, List>)notificationMultiAppWithProjectID.getDeviceIDs();
			Set key = maps.keySet();
			Iterator<String> iter = key.iterator();

			while ( iter.hasNext() ) {
				String deviceId = iter.next();
				// Each map value must hold the project id at index 0 and the bundle id at index 1.
				String projectID = (String)maps.get(deviceId).get(0);
				String bundleId = (String)maps.get(deviceId).get(1);
				
				query.setString(1, notificationMultiAppWithProjectID.getMessageId());
				query.setString(2, deviceId); //Device token
				query.setString(3, topic.getType()); //Topic type
				query.setString(4, topic.getId()); //Topic id
				query.setString(5, notificationMultiAppWithProjectID.getMessage()); //Message body
				String datetime = DateUtil.getDateTimeString(System.currentTimeMillis());
				query.setString(6, datetime); //Date time information
				String result = "0"; //Result (success or failure of sending message to APN or GCM (Default:failure('0'))
				query.setString(7, result); 
				query.setString(8, null); // Error code (Default:null)
				query.setString(9, projectID);
				query.setString(10, bundleId);

				query.addBatch();
				
				// Here i counts the rows already queued and is incremented before the test, so ++i
				// == 0 is never true and each flush holds exactly batchAtOnceCount rows. Counts
				// land at i - batchCount.length. With batchAtOnceCount 3 and 7 devices, flushes
				// after rows 3 and 6 fill slots 0-2 and 3-5, and the closing flush writes slot 6.
				if (++i == 0 || i % batchAtOnceCount != 0) {
					continue;
				} else {
					int[] batchCount = query.executeBatch();
					System.arraycopy(batchCount, 0, insertCount, i - batchCount.length, batchCount.length);
					
					if(!connection.getAutoCommit()) {
						connection.commit();
					}

					// check is set when the last device completes a full batch, for example 6
					// devices with batchAtOnceCount 3.
					if(deviceCount == i) check = true; 
				}
			}

			if(!check) {
				int[] batchCount = query.executeBatch();
				System.arraycopy(batchCount, 0, insertCount, i - batchCount.length, batchCount.length);
				
				if(!connection.getAutoCommit()) {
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
	 * Marks the history row for the result's token. RESULT becomes '1' when the status code's int
	 * value is 0 and '0' otherwise. This is a different success value from the '2' that
	 * updateHistory writes. The method closes the connection.
	 */
	@Override
	public void updateResult(Connection connection, Notification notification, Result result) {
		String sql = "update t_notification set RESULT=? where MESSAGE_ID=? and DEVICE_TOKEN=?";
		PreparedStatement query = null;

		try {
			query = connection.prepareStatement(sql);
			String resultValue = "0"; //'0': Sent failed
			if (result.getStatusCode().intValue() == 0) {
				resultValue = "1"; //'1': Sent success
			}
			query.setString(1, resultValue);

			query.setString(2, notification.getMessageId());
			query.setString(3, result.getToken());

			query.executeUpdate();

			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			logger.error("[reliableSql] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql] : Occured Exception." + e);
		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured Close SQLException." + e);
			}
		}
	}

	/**
	 * Writes the given RESULT string as is, with no mapping, so the caller chooses the code; '0',
	 * '1' and '2' all appear elsewhere in this class.
	 */
	@Override
	public void updateResult(Connection connection, String messageId, String deviceId, String resultValue) {
		String sql = "update t_notification set RESULT=? where MESSAGE_ID=? and DEVICE_TOKEN=?";
		PreparedStatement query = null;

		try {
			query = connection.prepareStatement(sql);

			query.setString(1, resultValue); //Result
			query.setString(2, messageId); //Message id
			query.setString(3, deviceId); //Device token
			query.executeUpdate();

			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			logger.error("[reliableSql] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql] : Occured Exception." + e);
		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured Close SQLException." + e);
			}
		}
	}

	/**
	 * Same update that also sets ERROR_CODE; both strings are stored as given.
	 */
	@Override
	public void updateResult(Connection connection, String messageId, String deviceId, String resultValue, String errorCode) {
		String sql = "update t_notification set RESULT=?, ERROR_CODE=? where MESSAGE_ID=? and DEVICE_TOKEN=?";
		PreparedStatement query = null;

		try {
			query = connection.prepareStatement(sql);

			query.setString(1, resultValue); //Result
			query.setString(2, errorCode);
			query.setString(3, messageId); //Message id
			query.setString(4, deviceId); //Device token

			query.executeUpdate();

			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			logger.error("[reliableSql] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql] : Occured Exception." + e);
		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured Close SQLException." + e);
			}
		}
	}

	/**
	 * Runs the RESULT/ERROR_CODE batch and commits, then runs the t_mobile REGISTER batch and
	 * commits again. It returns their counts joined by IntArrayUtil.attach and clears both queues.
	 * Unlike executeBatch it is not synchronized.
	 */
	private int[] executeBatchNotification(Connection con, PreparedStatement psUpdateErrorCode, PreparedStatement psUpdateRegister) throws SQLException {
		int[] updateErrorCount = psUpdateErrorCode.executeBatch();

		if (!con.getAutoCommit()) {
			con.commit();
		}

		int[] updateRegisterCount = psUpdateRegister.executeBatch();

		if (!con.getAutoCommit()) {
			con.commit();
		}
		
		int[] nCount = IntArrayUtil.attach(updateErrorCount, updateRegisterCount);

		psUpdateErrorCode.clearBatch();
		psUpdateRegister.clearBatch();
		
		return nCount;
	}

	/**
	 * Applies send results to history in batches. Each msgList entry may be a GcmResultSet or an
	 * ApnsResultSet. Each queues one t_notification update per contained result and one t_mobile
	 * REGISTER='N' update per inactive token; entries of other types queue nothing. Flushes are
	 * counted in msgList entries, not rows, so one flush can carry many rows. The result array
	 * grows with each flush to hold every count returned so far.
	 */
	@Override
	public int[] updateHistory(Connection con, ArrayList msgList, int batchAtOnceCount) {
		String updateErrorCode = "update t_notification set RESULT=?, ERROR_CODE=? where MESSAGE_ID=? and DEVICE_TOKEN=?";
		// The register update matches by DEVICE_TOKEN alone, so an inactive token is flagged in
		// every project and bundle that holds it.
		String updateRegist = "update t_mobile set REGISTER=?, modified_date=? where DEVICE_TOKEN=?";

		PreparedStatement psUpdateErrorCode = null;
		PreparedStatement psUpdateRegister = null;

		int msgSize = msgList.size();
		int nCount[] = null;
		// Starts as null and is replaced by a larger array at each flush. It stays null if an
		// exception comes before the first flush.
		int[] result = null;
		
		try {
			if(con.getAutoCommit()) {
				con.setAutoCommit(false);
			}
		} catch (SQLException e) {
			logger.error("[reliableSql] : Occured SQLException." + e);
		}
		
		try {
			psUpdateErrorCode = con.prepareStatement(updateErrorCode);
			psUpdateRegister = con.prepareStatement(updateRegist);

			int destIdx = 0;
			boolean check = false;
			
			for (int i = 0; i < msgSize; i++) {

				// The GCM and APNs checks are independent ifs, so each entry is tested against
				// both types.
				if (msgList.get(i) instanceof GcmResultSet) {
					GcmResultSet gcmResultSet = (GcmResultSet) msgList.get(i);

					GcmResult[] gcmResultArray = gcmResultSet.getAllGcmResult();

					String messageID = gcmResultSet.getMessageID();

					for (GcmResult gcmResult : gcmResultArray) {
						String deviceId = gcmResult.getRegistraionId();
						String resultValue = "0"; //Result value default Error return No.0

						GcmErrorCode gcmErrorCode = gcmResult.getErrorCode();
						String errorCode = null;

						// A null GCM error code means success: RESULT '2' and the
						// NoErrorsEncountered name as ERROR_CODE. Otherwise RESULT is '0' and
						// ERROR_CODE is the error code's name.
						if(gcmErrorCode == null){
							resultValue = "2"; //Result value success Return 2
							errorCode = StatusCode.NoErrorsEncountered.toString();
						} else {
							errorCode = gcmErrorCode.toString();
						}

						psUpdateErrorCode.setString(1, resultValue); //Result
						psUpdateErrorCode.setString(2, errorCode);
						psUpdateErrorCode.setString(3, messageID); //Message id
						psUpdateErrorCode.setString(4, deviceId); //Device token

						psUpdateErrorCode.addBatch();
					}

					String[] inactivesArray = gcmResultSet.getAllInactiveRegistraionIds();

					// Each inactive registration id gets REGISTER='N' and a fresh modified_date.
					for (String inactives : inactivesArray) {
						psUpdateRegister.setString(1, "N");
						psUpdateRegister.setString(2, DateUtil.getDateTime());

						psUpdateRegister.setString(3, inactives);

						psUpdateRegister.addBatch();
					}
				}

				if (msgList.get(i) instanceof ApnsResultSet) {
					ApnsResultSet apnsResultSet = (ApnsResultSet) msgList.get(i);

					ApnsResult apnsResultArray[] = apnsResultSet.getAllApnsResult();

					for (ApnsResult apnsResult : apnsResultArray) {

						String messageId = apnsResult.getMessageId();
						String deviceId = apnsResult.getDevice();

						String errorCode = null;
						String resultValue = null;

						// Binary-protocol results map the StatusCode: NoErrorsEncountered gives
						// '2', anything else gives '0', and the status name is stored as
						// ERROR_CODE.
						if(apnsResult.getProtocol().equals(ApnsProtocol.BINARY)){
							StatusCode statusCode = apnsResult.getStatusCode();

							errorCode = statusCode.toString(); 
							resultValue = statusCode == StatusCode.NoErrorsEncountered ? "2" : "0";
							
						}
						else if(apnsResult.getProtocol().equals(ApnsProtocol.HTTP2)){
							// HTTP/2 results take ERROR_CODE from the reason text of the
							// response's error part and compare it with the NO_ERRORS_ENCOUNTERED
							// reason to choose '2' or '0'.
							ApnsHttpResponse response = apnsResult.getHttpResponse();
							errorCode = response.getErrorResponse().getReason();
							resultValue = errorCode == HttpStatusReason.NO_ERRORS_ENCOUNTERED.getReason() ? "2" : "0";
						}
						
						// If the protocol is neither BINARY nor HTTP2, resultValue and errorCode
						// are still null when they are bound here.
						psUpdateErrorCode.setString(1, resultValue); //Result
						psUpdateErrorCode.setString(2, errorCode);
						psUpdateErrorCode.setString(3, messageId); //Message id
						psUpdateErrorCode.setString(4, deviceId); //Device token

						psUpdateErrorCode.addBatch();
					}

					String[] inactivesArray = apnsResultSet.getAllInactiveDevicetoken();

					for (String inactives : inactivesArray) {
						psUpdateRegister.setString(1, "N");
						psUpdateRegister.setString(2, DateUtil.getDateTime());

						psUpdateRegister.setString(3, inactives);

						psUpdateRegister.addBatch();
					}
				}

				// Same index rule as updateTopicMessage. With batchAtOnceCount 2 and 3 result
				// sets, the single flush at i=2 sends everything queued from entries 0 to 2, and
				// check skips the closing flush.
				if (i == 0 || i % batchAtOnceCount != 0) {
					continue;
				} else {
					nCount = executeBatchNotification(con, psUpdateErrorCode, psUpdateRegister);

					// grow the result so the counts of earlier batches are kept
					int[] merged = new int[destIdx + nCount.length];
					if (result != null) {
						System.arraycopy(result, 0, merged, 0, destIdx);
					}
					result = merged;
					
					System.arraycopy(nCount, 0, result, destIdx, nCount.length); 
					destIdx = destIdx + nCount.length;
					
					if(msgSize == i+1) check = true; 
				}
			}

			// The closing flush appends its counts with the same grow-and-copy steps.
			if(!check) {
				nCount = executeBatchNotification(con, psUpdateErrorCode, psUpdateRegister);

				int[] merged = new int[destIdx + nCount.length];
				if (result != null) {
					System.arraycopy(result, 0, merged, 0, destIdx);
				}
				result = merged;
				
				System.arraycopy(nCount, 0, result, destIdx, nCount.length); 
			}
			
			return result;
		} catch (BatchUpdateException bExp) {
			// Unlike the other catch blocks here, this one logs nothing. It rolls back the
			// uncommitted part and returns the driver's counts for the failing batch only.
			try {
				con.rollback();
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured SQLException." + e);
			}

			int[] updateCount = bExp.getUpdateCounts();
			return updateCount;
		} catch (SQLException e) {
			try {
				con.rollback();
			} catch (SQLException e1) {
				logger.error("[reliableSql] : Occured SQLException." + e1);
			}
			logger.error("[reliableSql] : Occured SQLException." + e);
			// Returns the counts of the last successful flush only, or null if no flush completed.
			return nCount;
		} finally {
			try {
				if(psUpdateErrorCode != null) {
					psUpdateErrorCode.close();
				}
				if(psUpdateRegister != null) {
					psUpdateRegister.close();
				}
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured Close SQLException." + e);
			}
		} 
	}

	/**
	 * Array form for APNs results: one executeUpdate per result and a single commit at the end.
	 * RESULT is '2' when the status code's int value is 0 and '0' otherwise; ERROR_CODE is the
	 * status name in both cases. The method closes the connection.
	 */
	public void updateHistory(Connection connection, ApnsResult[] resultArray, Logger logger) {
		String sql = "update t_notification set RESULT=?, ERROR_CODE=? where MESSAGE_ID=? and DEVICE_TOKEN=?";
		PreparedStatement query = null;

		try {
			query = connection.prepareStatement(sql);

			for (ApnsResult result : resultArray) {
				String messageId = result.getMessageId();
				String deviceId = result.getDevice();

				String resultValue = "0"; //Result value default Error return No.0
				StatusCode statusCode = result.getStatusCode();
				String errorCode = null;

				if(result.getStatusCode().intValue() == 0){
					resultValue = "2"; //Result value success Return 2
					errorCode = statusCode.toString();
				} else {
					errorCode = statusCode.toString();
				}

				query.setString(1, resultValue); //Result
				query.setString(2, errorCode);
				query.setString(3, messageId); //Message id
				query.setString(4, deviceId); //Device token

				query.executeUpdate();
			}

			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			logger.error("[reliableSql] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql] : Occured Exception." + e);
		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured Close SQLException." + e);
			}
		}
	}


	/**
	 * Array form for GCM results: the single messageID applies to every result. The result mapping
	 * matches the GCM branch of the batch updateHistory, and the method closes the connection.
	 */
	@Override
	public void updateHistory(Connection connection, GcmResult[] resultArray, String messageID, Logger logger) {
		String sql = "update t_notification set RESULT=?, ERROR_CODE=? where MESSAGE_ID=? and DEVICE_TOKEN=?";
		PreparedStatement query = null;


		try {
			query = connection.prepareStatement(sql);

			for (GcmResult result : resultArray) {
				String deviceId = result.getRegistraionId();
				String resultValue = "0"; //Result value default Error return No.0

				GcmErrorCode gcmErrorCode = result.getErrorCode();
				String errorCode = null;

				if(gcmErrorCode == null){
					resultValue = "2"; //Result value success Return 2
					errorCode = StatusCode.NoErrorsEncountered.toString();
				} else {
					errorCode = gcmErrorCode.toString();
				}

				query.setString(1, resultValue); //Result
				query.setString(2, errorCode);
				query.setString(3, messageID); //Message id
				query.setString(4, deviceId); //Device token

				query.executeUpdate();
			}

			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			logger.error("[reliableSql] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql] : Occured Exception." + e);
		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured Close SQLException." + e);
			}
		}
	}

	/**
	 * @param connection Db connection
	 * @param userId user id
	 * @param deviceToken The device token
	 * @param os Operating System
	 * @param osversion OS version
	 * @return number of inserted rows
	 * @throws SQLException
	 */
	@Override
	public int registerDevice(Connection connection, String userId, String deviceToken, String os, String osversion) throws SQLException {
		// Inserts with REGISTER and ACTIVE fixed at 'Y' and the same timestamp in both date
		// columns. Any SQLException, including a duplicate-key error, propagates to the caller.
		// The statement is closed in finally, but the connection is not.
		String sql = "insert into t_mobile( USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER_DATE, MODIFIED_DATE, REGISTER, ACTIVE) "
			+ " values(?, ?, ?, ?, ?, ?, 'Y', 'Y')";
		String date = DateUtil.getDateTime();
		PreparedStatement query = null;

		query = connection.prepareStatement(sql);
		query.setString(1, userId);
		query.setString(2, deviceToken);
		query.setString(3, os);
		query.setString(4, osversion);
		query.setString(5, date);
		query.setString(6, date);

		int updated;
		try {
			updated = query.executeUpdate();
		} finally {
			query.close();
		}

		return updated;
	}

	/**
	 * Multi-app registration. A SQLIntegrityConstraintViolationException is logged and the method
	 * returns 0 instead of throwing, so 0 means no row was inserted; other SQLExceptions still
	 * propagate.
	 */
	@Override
	public int registerDevice(Connection connection, String projectID, String bundleID, String userId, String deviceToken, String os, String osversion) throws SQLException {
		String sql = "insert into t_mobile( PROJECT_ID, BUNDLE_ID, USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER_DATE, MODIFIED_DATE, REGISTER, ACTIVE) "
			+ " values(?, ?, ?, ?, ?, ?, ?, ?, 'Y', 'Y')";
		String date = DateUtil.getDateTime();
		PreparedStatement query = null;

		query = connection.prepareStatement(sql);
		query.setString(1, projectID);
		query.setString(2, bundleID);
		query.setString(3, userId);
		query.setString(4, deviceToken);
		query.setString(5, os);
		query.setString(6, osversion);
		query.setString(7, date);
		query.setString(8, date);

		int updated = 0;
		try{
			updated = query.executeUpdate();
		}catch(SQLIntegrityConstraintViolationException e){
			logger.error("[Notification RGST] : Same Device Token\n\tdeviceToken:" + deviceToken + "\n\tprojectId:" + projectID + "\n\tuserId:" + userId + "\n");
		} finally {
			query.close();
		}
		

		return updated;
	}

	/**
	 * isRemoved true stores REGISTER 'N'; false restores 'Y'. Every t_mobile row with this token
	 * is updated, whatever its project or bundle. The method closes the connection.
	 */
	@Override
	public void updateDeviceInfo(Connection connection, String deviceId, boolean isRemoved) {
		String sql = "update t_mobile set REGISTER=?, MODIFIED_DATE=? where DEVICE_TOKEN=?";
		PreparedStatement query = null;

		try {
			query = connection.prepareStatement(sql);

			String strIsRemoved = null;

			if (isRemoved) {
				strIsRemoved = "N";
			} else {
				strIsRemoved = "Y";
			}
			query.setString(1, strIsRemoved);

			query.setString(2, DateUtil.getDateTime());
			query.setString(3, deviceId);

			query.executeUpdate();

			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			logger.error("[reliableSql] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql] : Occured Exception." + e);
		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured Close SQLException." + e);
			}
		}
	}

	/**
	 * Scoped by token, project and bundle, so the same token registered under another app keeps
	 * its REGISTER value.
	 */
	@Override
	public void updateDeviceInfo(Connection connection, String deviceId, String projectID, String bundleID, boolean isRemoved) {
		String sql = "update t_mobile set REGISTER=?, MODIFIED_DATE=? where DEVICE_TOKEN=? and PROJECT_ID=? and BUNDLE_ID=?";
		PreparedStatement query = null;

		try {
			query = connection.prepareStatement(sql);

			String strIsRemoved = null;

			if (isRemoved) {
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
			logger.error("[reliableSql] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql] : Occured Exception." + e);
		} finally {
			try {
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured Close SQLException." + e);
			}
		}
	}

	/**
	 * @param connection Db connection
	 * @param deviceId The device token
	 * @return The number of unread message for target device token
	 */
	@Override
	public int findUnreceivedMessage(Connection connection, String deviceId) {
		// Counts delivery rows in state '0' for every user whose device row for this token has
		// REGISTER and ACTIVE both 'Y'. If the token maps to several users, their rows are summed.
		// -1 is returned only when an exception occurred.
		String sql = "SELECT COUNT(*) FROM t_user_message "
			+ "WHERE MESSAGE_STATE ='0' and USER_ID in"
			+ "(SELECT USER_ID FROM t_mobile WHERE DEVICE_TOKEN=? AND REGISTER='Y' AND ACTIVE='Y')";

		int nUnreceived = -1;
		PreparedStatement query = null;
		ResultSet resultSet = null;

		try {
			query = connection.prepareStatement(sql);
			query.setString(1, deviceId);

			// Three-second query timeout. A timeout arrives as an SQLException, which is logged
			// and leaves the result at -1.
			query.setQueryTimeout(3);

			resultSet = query.executeQuery();

			// COUNT(*) returns exactly one row, so the single next() call lands on it.
			resultSet.next();

			nUnreceived = resultSet.getInt(1);
		} catch (SQLException e) {
			logger.error("[reliableSql] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql] : Occured Exception." + e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured Close SQLException." + e);
			}
		}

		return nUnreceived;
	}

	/**
	 * When isBadgeOnlyStateZero is true, only state '0' is counted; when false, every state except
	 * '2' is counted.
	 */
	@Override
	public int findUnreceivedMessage(Connection connection, String deviceId, boolean isBadgeOnlyStateZero) {
		String sql = null;
		if(isBadgeOnlyStateZero) {
			sql = "SELECT COUNT(*) FROM t_user_message "
				+ "WHERE MESSAGE_STATE ='0' and USER_ID in"
				+ "(SELECT USER_ID FROM t_mobile WHERE DEVICE_TOKEN=? AND REGISTER='Y' AND ACTIVE='Y')";
		} else {
			sql = "SELECT COUNT(*) FROM t_user_message "
				+ "WHERE MESSAGE_STATE !='2' and USER_ID in"
				+ "(SELECT USER_ID FROM t_mobile WHERE DEVICE_TOKEN=? AND REGISTER='Y' AND ACTIVE='Y')";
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
		} catch (SQLException e) {
			logger.error("[reliableSql] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql] : Occured Exception." + e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured Close SQLException." + e);
			}
		}

		return nUnreceived;
	}

	/**
	 * Scopes both the count and the user lookup to projectID, which binds at positions 1 and 4.
	 * bundle_id limits which device row supplies the user.
	 */
	@Override
	public int findUnreceivedMessageMultiAppWithProjectID(Connection connection, String deviceId, String bundle_id, String projectID) {
		String sql = null;
		sql = "SELECT COUNT(*) FROM t_user_message "
			+ "WHERE MESSAGE_STATE ='0' and PROJECT_ID=? and USER_ID in"
			+ "(SELECT USER_ID FROM t_mobile WHERE DEVICE_TOKEN=? AND BUNDLE_ID=? AND PROJECT_ID=? AND REGISTER='Y' AND ACTIVE='Y')";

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
		} catch (SQLException e) {
			logger.error("[reliableSql] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql] : Occured Exception." + e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured Close SQLException." + e);
			}
		}

		return nUnreceived;

	}

	/**
	 * Flag form of the project-scoped count: state '0' only, or every state except '2'. Binds,
	 * timeout and the -1 fallback are the same.
	 */
	@Override
	public int findUnreceivedMessageMultiAppWithProjectID(Connection connection, String deviceId, String bundle_id, String projectID, boolean isBadgeOnlyStateZero) {
		String sql = null;

		if(isBadgeOnlyStateZero) {
			sql = "SELECT COUNT(*) FROM t_user_message "
				+ "WHERE MESSAGE_STATE ='0' and PROJECT_ID=? and USER_ID in"
				+ "(SELECT USER_ID FROM t_mobile WHERE DEVICE_TOKEN=? AND BUNDLE_ID=? AND PROJECT_ID=? AND REGISTER='Y' AND ACTIVE='Y')";
		} else {
			sql = "SELECT COUNT(*) FROM t_user_message "
				+ "WHERE MESSAGE_STATE !='2' and PROJECT_ID=? and USER_ID in"
				+ "(SELECT USER_ID FROM t_mobile WHERE DEVICE_TOKEN=? AND BUNDLE_ID=? AND PROJECT_ID=? AND REGISTER='Y' AND ACTIVE='Y')";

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
		} catch (SQLException e) {
			logger.error("[reliableSql] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[reliableSql] : Occured Exception." + e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				close(query);
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured Close SQLException." + e);
			}
		}

		return nUnreceived;

	}

	/**
	 * @param connection Db connection
	 * @return map of device token to [user id, OS version, OS type (Android or ios), error code]
	 */
	@Override
	public Map<String, ArrayList> findDeviceInfo(Connection connection, ArrayList deviceInfoList) {
		// For each GcmResult or ApnsResult, looks up the token's t_mobile rows and maps the token
		// to a flat list of [user id, OS version, OS, error code] for each matching row. Two
		// matching rows give eight entries; no match gives an empty list. A repeated token
		// overwrites its earlier map entry.
		Map<String, ArrayList> deviceMap = new HashMap<String, ArrayList>();
		String sql =	" SELECT USER_ID, OS_VERSION, OS FROM t_mobile WHERE DEVICE_TOKEN=? ";
		PreparedStatement query = null;
		ResultSet resultSet = null;

		try {

			for (Object info : deviceInfoList) {
				String device = "";
				String errorCode = "";

				if (info instanceof GcmResult) {
					device = ((GcmResult)info).getRegistraionId();
					// Results passed here must carry a non-null error code. A null code throws
					// NullPointerException, which the SQLException catch does not handle, so it
					// leaves the method after finally closes the connection.
					errorCode = ((GcmResult)info).getErrorCode().toString();
				}

				if (info instanceof ApnsResult) {
					device = ((ApnsResult)info).getDevice();
					errorCode = ((ApnsResult)info).getStatusCode().toString();
				}

				query = connection.prepareStatement(sql);
				query.setString(1, device);
				resultSet = query.executeQuery();

				ArrayList infoList = new ArrayList();

				while(resultSet.next()) {
					String userID = resultSet.getString(1);
					String osVersion = resultSet.getString(2);
					String os = resultSet.getString(3);

					infoList.add(userID);
					infoList.add(osVersion);
					infoList.add(os);
					infoList.add(errorCode);
				}

				// A fresh statement is prepared and closed for every element, so nothing carries
				// over from one lookup to the next.
				deviceMap.put(device, infoList);

				if (resultSet != null) {
					resultSet.close();
				}

				close(query);
			}
		} catch (SQLException e) {
			// An SQLException ends the loop, and the partly filled map is returned; the connection
			// is closed either way.
			logger.error("[reliableSql] : Occured SQLException." + e);
		} finally {
			try {
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured Close SQLException." + e);
			}
		}

		return deviceMap;
	}


	@Override
	public Map<String, ArrayList> findDeviceInfoWithProjectID(Connection connection, ArrayList deviceInfoList) {
		Map<String, ArrayList> deviceMap = new HashMap<String, ArrayList>();
		// Project-aware lookup that also returns each token's project and bundle.
		String sql =	" SELECT USER_ID, OS_VERSION, PROJECT_ID, BUNDLE_ID, OS FROM t_mobile WHERE DEVICE_TOKEN=? ";
		PreparedStatement query = null;
		ResultSet resultSet = null;

		try {

			for (Object info : deviceInfoList) {
				String device = "";
				String errorCode = "";
				
				if (info instanceof GcmResult) {
					device = ((GcmResult)info).getRegistraionId();
					errorCode = ((GcmResult)info).getErrorCode().toString();
				}

				if (info instanceof ApnsResult) {
					device = ((ApnsResult)info).getDevice();
					// For APNs, the error code is the status code name under the binary protocol
					// and the HTTP/2 error reason otherwise.
					if(((ApnsResult)info).getProtocol().equals(ApnsProtocol.BINARY)){
						errorCode = ((ApnsResult)info).getStatusCode().toString();
					}
					else if(((ApnsResult)info).getProtocol().equals(ApnsProtocol.HTTP2)){
						errorCode = ((ApnsResult)info).getHttpResponse().getErrorResponse().getReason();
					}
				}

				query = connection.prepareStatement(sql);
				query.setString(1, device);
				resultSet = query.executeQuery();

				ArrayList infoList = new ArrayList();

				while(resultSet.next()) {
					String userID = resultSet.getString(1);
					String osVersion = resultSet.getString(2);
					String projectID = resultSet.getString(3);
					String bundleID = resultSet.getString(4);
					String os = resultSet.getString(5);

					// The list order is user id, OS version, OS, error code, project id, bundle
					// id, which differs from the SELECT column order; readers index into the list
					// by these positions.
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
			logger.error("[reliableSql] : Occured SQLException." + e);
		} finally {
			try {
				close(connection);
			} catch (SQLException e) {
				logger.error("[reliableSql] : Occured Close SQLException." + e);
			}
		}

		return deviceMap;
	}

	/**
	 * Closes the statement when it is not null; the finally blocks use it.
	 */
	private void close(PreparedStatement query) throws SQLException {
		if (query != null)
			query.close();
	}

	/**
	 * Binds each element of params as a string at positions 1 to n, so callers must list values in
	 * placeholder order. Passing a String array, as the count builders do, spreads it over the
	 * varargs.
	 */
	private PreparedStatement prepare(Connection con, String sql, String... params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setString(i + 1, params[i]);
		}
		return ps;
	}

	/**
	 * Reads every column of every row with getString, so numbers such as COUNT results come back
	 * as text for callers to parse. The result set and the statement passed in are both closed
	 * before returning, even on error. An empty result gives an empty list, never null.
	 */
	private List<List> selectPrepared(PreparedStatement ps) throws SQLException {
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			int columnCount = rs.getMetaData().getColumnCount();
			List<List> list = new ArrayList<List>();
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				for (int i = 1; i <= columnCount; i++) {
					row.add(rs.getString(i));
				}
				list.add(row);
			}
			return list;
		} finally {
			if (rs != null) {
				rs.close();
			}
			ps.close();
		}
	}

	/**
	 * Closes the connection when it is not null. Methods that call this take ownership of the
	 * connection they were handed.
	 */
	private void close(Connection connection) throws SQLException {
		if (connection != null)
			connection.close();
	}
}
