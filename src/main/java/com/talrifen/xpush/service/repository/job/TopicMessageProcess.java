/*
 * Stores and changes a user's topic subscriptions in a database table and replies to the
 * requesting client through the configured publish protocol. executeQuery reads the action of the
 * first queued message and runs the matching work on the given connection inside one transaction:
 * append topics, activate one topic, deactivate one topic, count unreceived messages, or list a
 * project user's topics. It then returns either an Integer count or the selected rows, and
 * resultProcess turns that value into an OK or failure reply for the same message list.
 * executeQuery fills the publishProtocol and isRequestOnlyStateZero fields that the later steps
 * read, so it must run before resultProcess on the same instance. Most database helpers come in
 * two overloads: a plain one, and a project-ID one that expects the fields shifted by one and
 * reads the active flag from column 6 instead of 5.
 */
package com.talrifen.xpush.service.repository.job;

import com.talrifen.xpush.fw.service.publish.IMessageReceiver;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.publish.MiPlatformPublisherReliabilityNettyProtocolService;
import com.talrifen.xpush.service.publish.MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService;
import com.talrifen.xpush.service.publish.MiPlatformPublisherReliabilityProtocolService;
import com.talrifen.xpush.service.repository.RepositoryQueueService;
import com.talrifen.xpush.service.repository.util.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both mutable fields below belong to the instance and are overwritten at the start of every
 * executeQuery call, so resultProcess sees whatever the latest call stored.
 */
public class TopicMessageProcess extends AbstractRepositoryProcess {

	/**
	 * Besides local logging, this logger is handed to listTopic in the RTID query.
	 */
	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Stored in the active column of a topic row: append and ADUI write this value, and a row
	 * holding it counts as already subscribed.
	 */
	public static final String TOPIC_ACTIVE = "Y";
	/**
	 * Written by UNUI when it deactivates a row; the row is kept rather than deleted, so a later
	 * ADUI or append turns it back on by update instead of insert.
	 */
	public static final String TOPIC_INACTIVE = "N";

	/**
	 * Looked up again on every executeQuery; if the lookup throws, it keeps its previous value, or
	 * stays null on a first call, and then every instanceof test in resultProcess is false and no
	 * reply goes out.
	 */
	PublishProtocol publishProtocol;

	/**
	 * Copied from the queue service on each executeQuery and passed unchanged to
	 * countNotReceivedMessageUserTopic for MSGC requests.
	 */
	boolean isRequestOnlyStateZero = true;

	/**
	 * Return contract: an Integer summed row code for ADDF, ADUI and UNUI, a List of selected rows
	 * for MSGC and RTID, and Integer -1 after any exception. An action matching none of the
	 * branches commits nothing and returns 0. Only the first message's action picks the branch, so
	 * every message in the batch is handled as that action.
	 */
	@Override
	public Object executeQuery(Connection con, List<Object> msgList, RepositoryQueueService msgQueueService, List<IMessageReceiver> receivers) {
		int rowCount = 0;
		// Refreshed per call so a changed queue-service setting applies from the next batch on.
		isRequestOnlyStateZero = msgQueueService.getIsRequestOnlyStateZero();
		logger.debug("[Repository] TopicMessageProcess.executeQuery()");
		try {
			// A failed lookup is only logged; the database work still runs and commits, and only
			// the reply step is affected.
			publishProtocol = getRepositoryService().getTobePublisherService().getPublishProtocol();
		} catch (Exception e) {
			logger.error("", e);
		}
		
		try {
			// With auto-commit off, every insert and update for the whole batch belongs to one
			// transaction that the commit or rollback below ends. A failure to switch it is only
			// logged, in which case each statement commits on its own and the rollback has nothing
			// left to undo.
			if ( con.getAutoCommit() ) con.setAutoCommit( false );
		} catch (SQLException e2) {
			logger.error("AutoCommit :", e2);
		}
		
		// The measured time covers the database calls and the commit; it is recorded only on
		// success, never for a failed batch.
		long startTime = System.currentTimeMillis();
		try {
			// An empty list throws here, and the catch below turns that into a rollback and a -1
			// result like any other failure.
			XPMessageData msg = ((PublishableMessage) msgList.get(0)).getData();
			if (msg.getAction() == Constants.Action.ADDF) {
				rowCount = appendTopics(con, msgList);
			} else if (msg.getAction() == Constants.Action.ADUI) {
				rowCount = doADUI( con, msgList);
			} else if (msg.getAction() == Constants.Action.UNUI) {
				rowCount = doUNUI( con, msgList);
			} else if (msg.getAction() == Constants.Action.MSGC) {
				// MSGC and RTID hand back the selected rows rather than a count, so they commit,
				// record their own timing and return early instead of reaching the shared ending
				// below.
				Object selectedList = doMSGC(con, msgList);
				con.commit();
				long tookTime = System.currentTimeMillis() - startTime;
				setMonitoringData(tookTime);
				return selectedList;
			} else if (msg.getAction() == Constants.Action.RTID) {	//Project ID 사용
				Object selectedList = doRTID(con, msgList);
				con.commit();
				long tookTime = System.currentTimeMillis() - startTime;
				setMonitoringData(tookTime);
				return selectedList;
			}
			// Reached by ADDF, ADUI, UNUI and any action with no branch; for the last case
			// rowCount is still 0.
			con.commit();
			long tookTime = System.currentTimeMillis() - startTime;
			setMonitoringData(tookTime);
		} catch (Exception e) {
			// Any failure, including a class cast or index error while reading fields, rolls back
			// every row of the batch, bumps the continual fail count and asks the repository
			// service to check the database. The -1 result then leads resultProcess to a failure
			// reply: the ADDF fail message, ADUI or UNUI system error, and for MSGC or RTID an
			// error reply, because an Integer is not a List.
			logger.error("executeQuery", e);
			try {
				// Rollback is skipped on a closed connection, and a failing rollback is ignored so
				// the failure accounting below still runs.
				if(!con.isClosed())con.rollback();
			} catch (SQLException e1) {				
			}
			repositoryService.addContinualFailCount();
			this.repositoryService.checkDBState();
			rowCount = -1;
		}
		return new Integer(rowCount);
	}

	/**
	 * Field layout per message: index 0 is the topic type and every later index is a topic id, so
	 * [T, a, b] makes two appendTopic calls for (T, a) and (T, b). Success makes each call return
	 * 1, and the sum, here 2, is what resultProcess compares with fields.size() - 1.
	 */
	private int appendTopics(Connection con, List<Object> msgList) throws SQLException {
		int rowCount=0;
		for(int i=0; i<msgList.size(); i++){
			XPMessageData msg = ((PublishableMessage) msgList.get(i)).getData();
			String userID = msg.getUserId();
			List<String> topicTypeIds = msg.getFields();
			for (int j = 1; j < topicTypeIds.size(); j++) {
				// Here the overload depends on the servant's project ID, and that ID is taken from
				// the servant, whereas doADUI and doUNUI test msg.getProjectID() and read the
				// project from the fields.
				if (msg.getServant().getProjectID() == null) {
					rowCount = rowCount + appendTopic(con, userID, topicTypeIds.get(0),topicTypeIds.get(j));
				} else {
					rowCount = rowCount + appendTopic(con, msg.getServant().getProjectID(), userID, topicTypeIds.get(0), topicTypeIds.get(j));
				}
			}
		}
		return rowCount;
	}

	/**
	 * Field layout: [user, type, id] without a project ID, [project, user, type, id] with one.
	 * Each message's result code is added to the total, and resultProcess reads the total as a
	 * single code, so for a one-message batch 1 means the row was inserted or re-activated.
	 */
	private int doADUI(Connection con, List<Object> msgList) throws SQLException {
		int rowCount = 0;
		for (int i = 0; i < msgList.size(); i++) {
			XPMessageData msg = ((PublishableMessage) msgList.get(i)).getData();
			List<String> topicTypeIds = msg.getFields();
			if (msg.getProjectID() == null) {
				String userID = topicTypeIds.get(0);
				String topicType = topicTypeIds.get(1);
				String topicId = topicTypeIds.get(2);
				rowCount = rowCount + doADUI(con, userID, topicType, topicId);
			} else {
				String projectID = topicTypeIds.get(0);
				String userID = topicTypeIds.get(1);
				String topicType = topicTypeIds.get(2);
				String topicId = topicTypeIds.get(3);
				rowCount = rowCount + doADUI(con, projectID, userID, topicType, topicId);
			}
		}
		return rowCount;
	}

	/**
	 * Result codes: the insertTopic value when no row matches, 0 when the row is already active,
	 * the updateTopic value when an inactive row is switched back on, and 2 when several rows
	 * match. resultProcess sends OK only for 1, ADUI_ALREADY_TOPIC for 0 and a system error
	 * otherwise.
	 */
	protected int doADUI( Connection con, String userID, String topicType, String topicId ) throws SQLException {
		List<List> selectedList = getrSql().selectTopic( con, userID, topicType, topicId );
		int selectedCount = selectedList.size();
		logger.debug("[Repository] doADUI : selected T_Topic count =" + selectedCount);
		// insert or update 1 row
		if (selectedCount == 0) {
			return getrSql().insertTopic( con, userID, topicType, topicId, DateUtil.getDateTime(), TOPIC_ACTIVE );
		}
		if (selectedCount == 1) {
			// Column 5 of a selected row holds the active flag in the plain layout; any value
			// other than Y counts as inactive.
			String active = (String) selectedList.get(0).get(5);
			logger.debug("[Repository] doADUI : already topic registed, active is " + active + ", UserId="+userID+", topicType="+topicType+", topicId="+topicId);
			if( active.equals( TOPIC_ACTIVE ) ) {
				return 0;
			} else {
				// Column 0 is the row index used to target the update; going through toString
				// accepts whatever numeric type the driver returned.
				long idx = Long.valueOf(selectedList.get(0).get(0).toString());
				return getrSql().updateTopic( con, userID, topicType, topicId, DateUtil.getDateTime(), TOPIC_ACTIVE, idx);
			}
		}
		if (selectedCount < 1) {
			logger.error("[Repository] Error Selected T_TOPIC Count is =" + selectedCount);
			return -1;
		} else if (selectedCount > 1) {
			// Every matching row is logged, one per line with its non-null columns separated by
			// spaces, and nothing is written, so the duplicate rows are left for someone to
			// resolve by hand.
			StringBuffer sBuffer = new StringBuffer();
			for(List list : selectedList){
				for (Object object : list) {
					if(object!=null) sBuffer.append(object+" ");
				}
				sBuffer.append("\n");
			}
			logger.error("[Repository] TOPIC is duplicated!\n" + sBuffer );
		}
		return 2;
	}

	/**
	 * Same codes and steps as the plain overload, with the project ID added to the select, insert
	 * and update.
	 */
	protected int doADUI( Connection con, String projectID, String userID, String topicType, String topicId ) throws SQLException {
		List<List> selectedList = getrSql().selectTopic( con, projectID, userID, topicType, topicId );
		int selectedCount = selectedList.size();
		logger.debug("[Repository] doADUI : selected T_TOPIC count = " + selectedCount );
		// insert or update 1 row
		if (selectedCount == 0) {
			return getrSql().insertTopic( con, projectID, userID, topicType, topicId, DateUtil.getDateTime(), TOPIC_ACTIVE );
		}
		if (selectedCount == 1) {
			// With the project column present, the active flag sits at column 6 instead of 5; the
			// row index stays at column 0.
			String active = (String) selectedList.get(0).get(6);
			logger.debug("[Repository] doADUI : already topic registed, active is " + active + ", UserId="+userID+", topicType="+topicType+", topicId="+topicId);
			if( active.equals( TOPIC_ACTIVE ) ) {
				return 0;
			} else {
				long idx = Long.valueOf(selectedList.get(0).get(0).toString());
				return getrSql().updateTopic( con, projectID, userID, topicType, topicId, DateUtil.getDateTime(), TOPIC_ACTIVE, idx);
			}
		}
		if (selectedCount < 1) {
			logger.error("[Repository] Error Selected T_TOPIC Count is =" + selectedCount);
			return -1;
		} else if (selectedCount > 1) {
			StringBuffer sBuffer = new StringBuffer();
			for(List list : selectedList){
				for (Object object : list) {
					if(object!=null) sBuffer.append(object+" ");
				}
				sBuffer.append("\n");
			}
			logger.error("[Repository] TOPIC is duplicated!\n" + sBuffer );
		}
		return 2;
	}

	/**
	 * Same field layouts as the ADUI batch; the per-message codes are added up, so a one-message
	 * batch carries its code to resultProcess unchanged.
	 */
	private int doUNUI(Connection con, List<Object> msgList) throws SQLException {
		int rowCount = 0;
		for(int i=0; i<msgList.size(); i++){
			XPMessageData msg = ((PublishableMessage) msgList.get(i)).getData();
			List<String> topicTypeIds = msg.getFields();
			if (msg.getProjectID() == null) {
				String userID = topicTypeIds.get(0);
				String topicType = topicTypeIds.get(1);
				String topicId = topicTypeIds.get(2);
				rowCount = rowCount + doUNUI(con, userID, topicType, topicId);
			} else {
				String projectID = topicTypeIds.get(0);
				String userID = topicTypeIds.get(1);
				String topicType = topicTypeIds.get(2);
				String topicId = topicTypeIds.get(3);
				rowCount = rowCount + doUNUI(con, projectID, userID, topicType, topicId);
			}
		}
		return rowCount;
	}

	/**
	 * Result codes: 0 when no row exists, the updateTopic value when an active row is switched to
	 * N, 2 when the row is already inactive, and -1 for duplicates. resultProcess maps them to OK
	 * (1), UNUI_NO_TOPIC (0), UNUI_ACTIVE_NO (2) and system error. The meaning of 2 differs from
	 * doADUI, where it marks duplicates.
	 */
	protected int doUNUI( Connection con, String userID, String topicType, String topicId ) throws SQLException {
		List<List> selectedList = getrSql().selectTopic( con, userID, topicType, topicId );
		int selectedCount = selectedList.size();
		logger.debug("[Repository] doUNUI : selected T_TOPIC count =" + selectedCount);
		// update 1 row
		if (selectedCount == 0) {
			// Logged at error level but returned as 0, which resultProcess reports as
			// UNUI_NO_TOPIC rather than as a system error.
			logger.error("[Repository] doUNUI : no topic");
			return 0;
		}
		if (selectedCount == 1) {
			String active = (String) selectedList.get(0).get(5);
			logger.debug("[Repository] doUNUI : already topic registed, active is " + active + ", UserId="+userID+", topicType="+topicType+", topicId="+topicId);
			if( active.equals( TOPIC_ACTIVE ) ) {
				// Only an active row is updated, so the register date is refreshed only when the
				// state really changes.
				long idx = Long.valueOf(selectedList.get(0).get(0).toString());
				return getrSql().updateTopic( con, userID, topicType, topicId, DateUtil.getDateTime(), TOPIC_INACTIVE, idx);
			} else {
				return 2;
			}
		}
		if (selectedCount < 1) {
			logger.error("[Repository] Error Selected T_TOPIC Count is =" + selectedCount);
		} else if (selectedCount > 1) {
			StringBuffer sBuffer = new StringBuffer();
			for(List list : selectedList){
				for (Object object : list) {
					if(object!=null) sBuffer.append(object+" ");
				}
				sBuffer.append("\n");
			}
			logger.error("[Repository] TOPIC is duplicated!\n" + sBuffer );
		}
		// Reached for duplicates; nothing is written and the caller gets a system-error reply.
		return -1;
	}

	/**
	 * Project-ID form of the deactivation, same codes as the plain overload.
	 */
	protected int doUNUI( Connection con, String projectID, String userID, String topicType, String topicId ) throws SQLException {
		List<List> selectedList = getrSql().selectTopic( con, projectID, userID, topicType, topicId );
		int selectedCount = selectedList.size();
		logger.debug("[Repository] doUNUI : selected T_TOPIC count =" + selectedCount);
		// update 1 row
		if (selectedCount == 0) {
			logger.error("[Repository] doUNUI : no topic");
			return 0;
		}
		if (selectedCount == 1) {
			// Active flag read from column 6 in the project layout.
			String active = (String) selectedList.get(0).get(6);
			logger.debug("[Repository] doUNUI : already topic registed, active is " + active + ", UserId="+userID+", topicType="+topicType+", topicId="+topicId);
			if( active.equals( TOPIC_ACTIVE ) ) {
				long idx = Long.valueOf(selectedList.get(0).get(0).toString());
				return getrSql().updateTopic( con, projectID, userID, topicType, topicId, DateUtil.getDateTime(), TOPIC_INACTIVE, idx);
			} else {
				return 2;
			}
		}
		if (selectedCount < 1) {
			logger.error("[Repository] Error Selected T_TOPIC Count is =" + selectedCount);
		} else if (selectedCount > 1) {
			StringBuffer sBuffer = new StringBuffer();
			for(List list : selectedList){
				for (Object object : list) {
					if(object!=null) sBuffer.append(object+" ");
				}
				sBuffer.append("\n");
			}
			logger.error("[Repository] TOPIC is duplicated!\n" + sBuffer );
		}
		return -1;
	}

	/**
	 * Only the first message of the batch is queried, with the same two field layouts as ADUI and
	 * UNUI.
	 */
	private Object doMSGC(Connection con, List<Object> msgList) throws SQLException {
		Object result = null;
		XPMessageData msg = ((PublishableMessage) msgList.get(0)).getData();
		List<String> topicTypeIds = msg.getFields();

		if (msg.getProjectID() == null) {
			String userID = topicTypeIds.get(0);
			String topicType = topicTypeIds.get(1);
			String topicId = topicTypeIds.get(2);
			result =  doMSGC(con, userID, topicType, topicId);
		} else {
			String projectID = topicTypeIds.get(0);
			String userID = topicTypeIds.get(1);
			String topicType = topicTypeIds.get(2);
			String topicId = topicTypeIds.get(3);
			result =  doMSGC(con, projectID, userID, topicType, topicId);
		}
		return result;
	}

	protected Object doMSGC( Connection con, String userID, String topicType, String topicId ) throws SQLException {
		// The queue service's flag, captured at the start of executeQuery, is passed through to
		// the count query, and the selected rows are returned as they are for resultProcess to
		// send.
		List<List> selectedList = getrSql().countNotReceivedMessageUserTopic( con, userID, topicType, topicId, isRequestOnlyStateZero );
		selectedList.size();
		logger.debug("[Repository] doMSGC : selected =" + selectedList);
		return selectedList;
	}

	protected Object doMSGC( Connection con, String projectID, String userID, String topicType, String topicId ) throws SQLException {
		// Project-ID form of the count query; it also returns the raw rows.
		List<List> selectedList = getrSql().countNotReceivedMessageUserTopic( con, projectID, userID, topicType, topicId, isRequestOnlyStateZero );
		selectedList.size();
		logger.debug("[Repository] doMSGC : selected =" + selectedList);
		return selectedList;
	}

	/**
	 * Unlike the other actions, project and user come from the message's own getters rather than
	 * from its fields, and only the first message is used.
	 */
	private Object doRTID(Connection con, List<Object> msgList) throws SQLException {
		Object result = null;
		XPMessageData msg = ((PublishableMessage) msgList.get(0)).getData();

		String projectID = msg.getProjectID();
		String userID = msg.getUserId();
		result =  doRTID(con, projectID, userID);
		return result;
	}

	protected Object doRTID(Connection con, String projectID, String userID) throws SQLException {
		// Returns the project user's topic rows as selected, which resultProcess forwards in the
		// RTID reply.
		List<List> selectedList = getrSql().listTopic( con, projectID, userID, logger ); 
		selectedList.size();
		logger.debug("[Repository] doRTID : selected =" + selectedList);
		return selectedList;
	}

	/**
	 * Same field layout as appendTopics, but each message's topics replace the user's existing set
	 * instead of being added to it; the inserted counts are summed.
	 */
	private int replaceTopics(Connection con, List<Object> msgList) throws SQLException {
		int rowCount=0;
		for(int i=0; i<msgList.size(); i++){
			XPMessageData msg = ((PublishableMessage) msgList.get(i)).getData();
			String userID = msg.getUserId();
			List<String> topicTypeIds = msg.getFields();
			rowCount = rowCount + replaceTopic(con, userID, topicTypeIds);
		}
		return rowCount;
	}

	/**
	 * Differs from doADUI in its codes: a row that is already active returns 1, and duplicates
	 * return 0. So each (type, id) pair adds 1 when it ends up active, and an ADDF batch succeeds
	 * only when every pair does. For example, [T, a, b] with a already active and b new gives 1 +
	 * insert result.
	 */
	protected int appendTopic(Connection con, String userID, String topicType, String topicId ) throws SQLException {
		List<List> selectedList = getrSql().selectTopic( con, userID, topicType, topicId );
		int selectedCount = selectedList.size();

		logger.debug("[Repository] Append Topic : selected count =" + selectedCount);

		// insert or update 1 row
		if (selectedCount == 0) {
			return getrSql().insertTopic( con, userID, topicType, topicId, DateUtil.getDateTime(), TOPIC_ACTIVE );
		}
		if (selectedCount == 1) {
			// Column 5 is the active flag in the plain layout; an inactive row is re-activated by
			// its row index in column 0.
			String active = (String) selectedList.get(0).get(5);
			if( !active.equals( TOPIC_ACTIVE ) ) {
				long idx = Long.valueOf(selectedList.get(0).get(0).toString());
				return getrSql().updateTopic( con, userID, topicType, topicId, DateUtil.getDateTime(), TOPIC_ACTIVE, idx);
			} else {
				return 1;	// already active
			}
		}
		if (selectedCount < 1) {
			logger.error("[Repository] Error Selected Count is =" + selectedCount);
		} else if (selectedCount > 1) {
			StringBuffer sBuffer = new StringBuffer();
			for(List list : selectedList){
				for (Object object : list) {
					if(object!=null) sBuffer.append(object+" ");
				}
				sBuffer.append("\n");
			}
			logger.error("[Repository] TOPIC is duplicated!\n" + sBuffer );
		}
		return 0;
	}

	/**
	 * Project-ID form of appendTopic with the same codes.
	 */
	protected int appendTopic(Connection con, String projectID, String userID, String topicType, String topicId ) throws SQLException {
		List<List> selectedList = getrSql().selectTopic( con, projectID, userID, topicType, topicId );
		int selectedCount = selectedList.size();

		logger.debug("[Repository] Append Topic : selected count =" + selectedCount);

		// insert or update 1 row
		if (selectedCount == 0) {
			return getrSql().insertTopic( con, projectID, userID, topicType, topicId, DateUtil.getDateTime(), TOPIC_ACTIVE );
		}
		if (selectedCount == 1) {
			// Active flag at column 6 once the project column is present.
			String active = (String) selectedList.get(0).get(6);
			if( !active.equals( TOPIC_ACTIVE ) ) {
				long idx = Long.valueOf(selectedList.get(0).get(0).toString());
				return getrSql().updateTopic( con, projectID, userID, topicType, topicId, DateUtil.getDateTime(), TOPIC_ACTIVE, idx);
			} else {
				return 1;
			}
		}
		if (selectedCount < 1) {
			logger.error("[Repository] Error Selected Count is =" + selectedCount);
		} else if (selectedCount > 1) {
			StringBuffer sBuffer = new StringBuffer();
			for(List list : selectedList){
				for (Object object : list) {
					if(object!=null) sBuffer.append(object+" ");
				}
				sBuffer.append("\n");
			}
			logger.error("[Repository] TOPIC is duplicated!\n" + sBuffer );
		}
		return 0;
	}

	/**
	 * Deletes all of the user's topic rows, then batch-inserts one active row per id, using
	 * fields[0] as the type for every row. [T, a, b, c] deletes the old rows and adds (T, a), (T,
	 * b) and (T, c). The delete and the inserts share the caller's transaction, so a later
	 * rollback restores the old set.
	 */
	protected int replaceTopic(Connection con, String userID, List<String> topicTypeIds) throws SQLException {
		// Column order matches the setString indexes below: user, type, id, register date string,
		// active flag.
		String query = "insert into t_topic(user_id, topic_type, topic_id, register_date, active) values ( ?, ?,?,?,?)";
		PreparedStatement ps = null;
		int[] nCount = null;
		int insertedCount = 0;
		// Auto-commit is switched off here too, so the delete can't commit apart from the inserts
		// that follow it.
		if ( con.getAutoCommit() ) con.setAutoCommit( false );
		getrSql().deleteTopicByUserId(con, userID);
		ps = con.prepareStatement(query);
		// Starts at 1 because index 0 is the shared topic type; a list with only a type yields an
		// empty batch and so removes every topic the user had.
		for (int j = 1; j < topicTypeIds.size(); j++) {
			ps.setString(1, userID);
			ps.setString(2, topicTypeIds.get(0));
			ps.setString(3, topicTypeIds.get(j));
			ps.setString(4, DateUtil.getDateTime());
			ps.setString(5, TOPIC_ACTIVE);
			ps.addBatch();
		}
		nCount = ps.executeBatch();
		// Per JDBC, a positive count or SUCCESS_NO_INFO (-2) counts as inserted, while
		// EXECUTE_FAILED (-3) and 0 add nothing. A driver answering [1, -2, -3] therefore gives 2.
		for (int k = 0; k < nCount.length; k++) {
			if (nCount[k] > 0)
				++insertedCount;
			else if (nCount[k] == -2)
				++insertedCount;
			else if (nCount[k] == -3) { // execute Fail
			} else if (nCount[k] == 0) {
			}
		}
		if (ps != null) {
			ps.close();
		}
		return insertedCount;
	}

	/**
	 * Sends the reply for executeQuery's result, chosen by the first message's action. Each block
	 * tests one of three publisher service types, and every block that matches sends: the
	 * socket-channel service has a single reply form, while the two Netty services pick a runtime
	 * or JSON form from the servant's isRuntime flag. MessageSendException and
	 * AnalyzeProcessException are logged and not rethrown, so a failed reply never reaches the
	 * caller.
	 */
	@Override
	public void resultProcess( Object result, List<Object> reqMsgList, List<IMessageReceiver> receiver ) {
		XPMessageData xpMsg = ((PublishableMessage) reqMsgList.get(0)).getData();
		if (xpMsg.getAction() == Constants.Action.ADDF) {
			try {
				List<String> topicTypeIds = xpMsg.getFields();
				// For ADDF, executeQuery returns an Integer on every path, so this cast holds.
				int count = ((Integer) result).intValue();
				// Success means one active row per topic id: [T, a, b] expects 2. A -1 from a
				// failed executeQuery, or any shortfall, takes the fail branch.
				if (count == topicTypeIds.size() - 1) {
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityProtocolService) {
						MiPlatformPublisherReliabilityProtocolService miPlatformPublisherReliabilityProtocolService = (MiPlatformPublisherReliabilityProtocolService)this.publishProtocol;
						// The socket-channel service gets the servant's socket channel, while the
						// Netty services below get its Netty channel.
						miPlatformPublisherReliabilityProtocolService.doSubscribeAction(xpMsg, xpMsg.getServant().getSocketChannel());
					}
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyProtocolService) {
						MiPlatformPublisherReliabilityNettyProtocolService miPlatformPublisherReliabilityNettyProtocolService = (MiPlatformPublisherReliabilityNettyProtocolService)this.publishProtocol;
						miPlatformPublisherReliabilityNettyProtocolService.doSubscribeAction(xpMsg, xpMsg.getServant().getChannel());
					}
					//Project ID 사용.
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {
						MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService)this.publishProtocol;
						miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.doSubscribeAction(xpMsg, xpMsg.getServant().getChannel());
					}
				} else {
					// Each fail reply carries the request's fields, so the client can tell which
					// type and ids were refused.
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityProtocolService) {
						MiPlatformPublisherReliabilityProtocolService miPlatformPublisherReliabilityProtocolService = (MiPlatformPublisherReliabilityProtocolService)this.publishProtocol;
						miPlatformPublisherReliabilityProtocolService.sendAddFail(xpMsg.getServant().getSocketChannel(), "Fail Topic Process to DB", topicTypeIds);
					}
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyProtocolService) {
						MiPlatformPublisherReliabilityNettyProtocolService miPlatformPublisherReliabilityNettyProtocolService = (MiPlatformPublisherReliabilityNettyProtocolService)this.publishProtocol;
						
						//RUNTIME PROTOCOL 
						if (xpMsg.getServant().getIsRuntime()) {
							miPlatformPublisherReliabilityNettyProtocolService.sendAddfFailRuntime(xpMsg.getServant().getChannel(), Constants.RESULT_NG_STRING, "Fail Topic Process to DB", topicTypeIds);
						}
						else {		//Json Protocol							
							miPlatformPublisherReliabilityNettyProtocolService.sendAddfFailJson(xpMsg.getServant().getChannel(), "Fail Topic Process to DB", topicTypeIds);
						}
					}
					//Project ID 사용.
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {
						MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService)this.publishProtocol;
						
						//RUNTIME PROTOCOL
						if (xpMsg.getServant().getIsRuntime()) {							
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendAddfFailRuntime(xpMsg.getServant().getChannel(), Constants.RESULT_NG_STRING, "Fail Topic Process to DB", topicTypeIds);
						}
						else {		//Json Protocol							
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendAddfFailJson(xpMsg.getServant().getChannel(), "Fail Topic Process to DB", topicTypeIds);
						}
					}
				}
				// Logs the type and only the first topic id, at fields index 1, even when more ids
				// were sent.
				logger.debug(" [Repository] TopicMessageProcess.resultProcess() ADDF result=" + result + ", UserId=" + xpMsg.getUserId() + ", TopicType=" + topicTypeIds.get(0) + ", TopicId=" + topicTypeIds.get(1));
			} catch (MessageSendException e) {
				this.logger.error("[Repository] TopicMessageProcess.Exception :" + e);
			} catch (AnalyzeProcessException e) {
				this.logger.error("[Repository] TopicMessageProcess.Exception :" + e);
			}
		} else if (xpMsg.getAction() == Constants.Action.ADUI) {
			List<String> topicTypeIds = xpMsg.getFields();
			try {
				// 1 means the row was inserted or re-activated, 0 means it was already active, and
				// anything else (2 for duplicates, -1 after a failure, or a sum from a
				// multi-message batch) is a system error.
				int count = ((Integer) result).intValue();
				if (count == 1) {
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityProtocolService) {
						MiPlatformPublisherReliabilityProtocolService miPlatformPublisherReliabilityProtocolService = (MiPlatformPublisherReliabilityProtocolService)this.publishProtocol;
						miPlatformPublisherReliabilityProtocolService.sendADUIOk(xpMsg, xpMsg.getServant().getSocketChannel());
					}
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyProtocolService) {
						MiPlatformPublisherReliabilityNettyProtocolService miPlatformPublisherReliabilityNettyProtocolService = (MiPlatformPublisherReliabilityNettyProtocolService)this.publishProtocol;
						
						//RUNTIME PROTOCOL
						if (xpMsg.getServant().getIsRuntime()) {
							miPlatformPublisherReliabilityNettyProtocolService.sendADUIOkRuntime(xpMsg, xpMsg.getServant().getChannel());
						}
						else {		//Json Protocol
							miPlatformPublisherReliabilityNettyProtocolService.sendADUIOkJson(xpMsg, xpMsg.getServant().getChannel());
						}
					}
					//Project ID 사용.
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {
						MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService)this.publishProtocol;
						
						//RUNTIME PROTOCOL
						if (xpMsg.getServant().getIsRuntime()) {							
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendADUIOkRuntime(xpMsg, xpMsg.getServant().getChannel());
						}
						else {		//Json Protocol
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendADUIOkJson(xpMsg, xpMsg.getServant().getChannel());
						}
					}
				} else if (count == 0) {
					// The already-subscribed case is reported with the RESULT_H1 status code and
					// ADUI_ALREADY_TOPIC.
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityProtocolService) {
						MiPlatformPublisherReliabilityProtocolService miPlatformPublisherReliabilityProtocolService = (MiPlatformPublisherReliabilityProtocolService)this.publishProtocol;
						miPlatformPublisherReliabilityProtocolService.sendADUIFail(xpMsg.getServant().getSocketChannel(), Constants.RESULT_H1_STRING, "ADUI_ALREADY_TOPIC", topicTypeIds);
					}
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyProtocolService) {
						MiPlatformPublisherReliabilityNettyProtocolService miPlatformPublisherReliabilityNettyProtocolService = (MiPlatformPublisherReliabilityNettyProtocolService)this.publishProtocol;
						
						//RUNTIME PROTOCOL
						if (xpMsg.getServant().getIsRuntime()) {							
							miPlatformPublisherReliabilityNettyProtocolService.sendADUIFailRuntime(xpMsg.getServant().getChannel() , Constants.RESULT_H1_STRING, "ADUI_ALREADY_TOPIC", topicTypeIds);
						}
						else {		//Json Protocol							
							miPlatformPublisherReliabilityNettyProtocolService.sendADUIFailJson(xpMsg.getServant().getChannel() , Constants.RESULT_H1_STRING, "ADUI_ALREADY_TOPIC", topicTypeIds);
						}
					}
					//Project ID 사용.
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {
						MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService)this.publishProtocol;
						
						//RUNTIME PROTOCOL
						if (xpMsg.getServant().getIsRuntime()) {							
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendADUIFailRuntime(xpMsg.getServant().getChannel(), Constants.RESULT_H1_STRING, "ADUI_ALREADY_TOPIC", topicTypeIds);
						}
						else {		//Json Protocol
							// The project-ID service's JSON fail reply also takes the request
							// message, unlike the plain Netty one.
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendADUIFailJson(xpMsg.getServant().getChannel(), Constants.RESULT_H1_STRING, "ADUI_ALREADY_TOPIC", topicTypeIds, xpMsg);
						}
					}
				} else {
					// System errors use the RESULT_00 status code with ADUI_SYSTEM_ERROR.
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityProtocolService) {
						MiPlatformPublisherReliabilityProtocolService miPlatformPublisherReliabilityProtocolService = (MiPlatformPublisherReliabilityProtocolService)this.publishProtocol;
						miPlatformPublisherReliabilityProtocolService.sendADUIFail(xpMsg.getServant().getSocketChannel(), Constants.RESULT_00_STRING, "ADUI_SYSTEM_ERROR", topicTypeIds);
					}
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyProtocolService) {
						MiPlatformPublisherReliabilityNettyProtocolService miPlatformPublisherReliabilityNettyProtocolService = (MiPlatformPublisherReliabilityNettyProtocolService)this.publishProtocol;
						if (xpMsg.getServant().getIsRuntime()) {
							miPlatformPublisherReliabilityNettyProtocolService.sendADUIFailRuntime(xpMsg.getServant().getChannel(), Constants.RESULT_00_STRING, "ADUI_SYSTEM_ERROR", topicTypeIds);
						}
						else {
							miPlatformPublisherReliabilityNettyProtocolService.sendADUIFailJson(xpMsg.getServant().getChannel(), Constants.RESULT_00_STRING, "ADUI_SYSTEM_ERROR", topicTypeIds);
						}
					}
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {
						MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService)this.publishProtocol;
						if (xpMsg.getServant().getIsRuntime()) {
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendADUIFailRuntime(xpMsg.getServant().getChannel(), Constants.RESULT_00_STRING, "ADUI_SYSTEM_ERROR", topicTypeIds);
						} else {
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendADUIFailJson(xpMsg.getServant().getChannel(), Constants.RESULT_00_STRING, "ADUI_SYSTEM_ERROR", topicTypeIds, xpMsg);
						}
					}
				}
				// The log layout follows the configured service type rather than the message: with
				// the project-ID service it reads four fields, starting with the project.
				if(this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {	//Project ID 사용.
					logger.debug("[Repository] TopicMessageProcess.resultProcess() action=ADUI, result=" + result + ", ProjectID=" + topicTypeIds.get(0) + ", UserId=" + topicTypeIds.get(1) + ", TopicType=" + topicTypeIds.get(2) + ", TopicId=" + topicTypeIds.get(3));
				} else {
					logger.debug("[Repository] TopicMessageProcess.resultProcess() action=ADUI, result=" + result + ", UserId=" + topicTypeIds.get(0)  + ", TopicType=" + topicTypeIds.get(1) + ", TopicId=" + topicTypeIds.get(2));
				}
			} catch (MessageSendException e1) {
				this.logger.error("[Repository] TopicMessageProcess.Exception :" + e1);
			} catch (AnalyzeProcessException e) {
				this.logger.error("[Repository] TopicMessageProcess.Exception :" + e);
			}
		} else if (xpMsg.getAction() == Constants.Action.UNUI) {
			List<String> topicTypeIds = xpMsg.getFields();
			try {
				// 1 means deactivated, 0 no such topic, 2 already inactive, and anything else (-1
				// for duplicates or a failed query) a system error.
				int count = ((Integer) result).intValue();
				if (count == 1) {
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityProtocolService) {
						MiPlatformPublisherReliabilityProtocolService miPlatformPublisherReliabilityProtocolService = (MiPlatformPublisherReliabilityProtocolService)this.publishProtocol;
						miPlatformPublisherReliabilityProtocolService.sendUNUIOk(xpMsg, xpMsg.getServant().getSocketChannel());
					}
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyProtocolService) {						
						MiPlatformPublisherReliabilityNettyProtocolService miPlatformPublisherReliabilityNettyProtocolService = (MiPlatformPublisherReliabilityNettyProtocolService)this.publishProtocol;						
						if (xpMsg.getServant().getIsRuntime()) {
							miPlatformPublisherReliabilityNettyProtocolService.sendUNUIOkRuntime(xpMsg, xpMsg.getServant().getChannel());
						}
						else {
							miPlatformPublisherReliabilityNettyProtocolService.sendUNUIOkJson(xpMsg, xpMsg.getServant().getChannel());
						}
					}
					//Project ID 사용.
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {						
						MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService)this.publishProtocol;
						if (xpMsg.getServant().getIsRuntime()) {							
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendUNUIOkRuntime(xpMsg, xpMsg.getServant().getChannel());
						}
						else {
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendUNUIOkJson(xpMsg, xpMsg.getServant().getChannel());
						}
					}
				} else if (count == 0) {
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityProtocolService) {
						MiPlatformPublisherReliabilityProtocolService miPlatformPublisherReliabilityProtocolService = (MiPlatformPublisherReliabilityProtocolService)this.publishProtocol;
						// The reason strings tell the client which of the three failures happened;
						// every UNUI failure uses the same fail method and differs only in this
						// text.
						miPlatformPublisherReliabilityProtocolService.sendUNUIFail(xpMsg.getServant().getSocketChannel(), "UNUI_NO_TOPIC", topicTypeIds);
					}
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyProtocolService) {
						MiPlatformPublisherReliabilityNettyProtocolService miPlatformPublisherReliabilityNettyProtocolService = (MiPlatformPublisherReliabilityNettyProtocolService)this.publishProtocol;
						if (xpMsg.getServant().getIsRuntime()) {
							miPlatformPublisherReliabilityNettyProtocolService.sendUNUIFailRuntime(xpMsg.getServant().getChannel(), "UNUI_NO_TOPIC", topicTypeIds);
						} else {
							miPlatformPublisherReliabilityNettyProtocolService.sendUNUIFailJson(xpMsg.getServant().getChannel(), "UNUI_NO_TOPIC", topicTypeIds);
						}
					}
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {
						MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService)this.publishProtocol;
						if (xpMsg.getServant().getIsRuntime()) {
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendUNUIFailRuntime(xpMsg.getServant().getChannel(), "UNUI_NO_TOPIC", topicTypeIds);
						} else {
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendUNUIFailJson(xpMsg.getServant().getChannel(), "UNUI_NO_TOPIC", topicTypeIds, xpMsg);
						}
					}
				} else if (count == 2) {
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityProtocolService) {
						MiPlatformPublisherReliabilityProtocolService miPlatformPublisherReliabilityProtocolService = (MiPlatformPublisherReliabilityProtocolService)this.publishProtocol;
						miPlatformPublisherReliabilityProtocolService.sendUNUIFail(xpMsg.getServant().getSocketChannel(), "UNUI_ACTIVE_NO", topicTypeIds);
					}
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyProtocolService) {
						MiPlatformPublisherReliabilityNettyProtocolService miPlatformPublisherReliabilityNettyProtocolService = (MiPlatformPublisherReliabilityNettyProtocolService)this.publishProtocol;
						if (xpMsg.getServant().getIsRuntime()) {
							miPlatformPublisherReliabilityNettyProtocolService.sendUNUIFailRuntime(xpMsg.getServant().getChannel(), "UNUI_ACTIVE_NO", topicTypeIds);
						} else {							
							miPlatformPublisherReliabilityNettyProtocolService.sendUNUIFailJson(xpMsg.getServant().getChannel(), "UNUI_ACTIVE_NO", topicTypeIds);
						}
					}
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {
						MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService)this.publishProtocol;
						if (xpMsg.getServant().getIsRuntime()) {
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendUNUIFailRuntime(xpMsg.getServant().getChannel(), "UNUI_ACTIVE_NO", topicTypeIds);
						} else {
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendUNUIFailJson(xpMsg.getServant().getChannel(), "UNUI_ACTIVE_NO", topicTypeIds, xpMsg);
						}
					}
				} else {
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityProtocolService) {
						MiPlatformPublisherReliabilityProtocolService miPlatformPublisherReliabilityProtocolService = (MiPlatformPublisherReliabilityProtocolService)this.publishProtocol;
						miPlatformPublisherReliabilityProtocolService.sendUNUIFail(xpMsg.getServant().getSocketChannel(), "UNUI_SYSTEM_ERROR", topicTypeIds);
					}
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyProtocolService) {
						MiPlatformPublisherReliabilityNettyProtocolService miPlatformPublisherReliabilityNettyProtocolService = (MiPlatformPublisherReliabilityNettyProtocolService)this.publishProtocol;
						if (xpMsg.getServant().getIsRuntime()) {
							miPlatformPublisherReliabilityNettyProtocolService.sendUNUIFailRuntime(xpMsg.getServant().getChannel(), "UNUI_SYSTEM_ERROR", topicTypeIds);
						}
						else {
							miPlatformPublisherReliabilityNettyProtocolService.sendUNUIFailJson(xpMsg.getServant().getChannel(), "UNUI_SYSTEM_ERROR", topicTypeIds);
						}
					}
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {
						MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService)this.publishProtocol;
						if (xpMsg.getServant().getIsRuntime()) {
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendUNUIFailRuntime(xpMsg.getServant().getChannel(), "UNUI_SYSTEM_ERROR", topicTypeIds);
						} else {
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendUNUIFailJson(xpMsg.getServant().getChannel(), "UNUI_SYSTEM_ERROR", topicTypeIds, xpMsg);
						}
					}
				}
				if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {
					logger.debug("[Repository] TopicMessageProcess.resultProcess() action=UNUI, result=" + result + ", ProjectID=" + topicTypeIds.get(0) + ", UserId=" + topicTypeIds.get(1) + ", TopicType=" + topicTypeIds.get(2) + ", TopicId=" + topicTypeIds.get(3));
				} else {
					logger.debug("[Repository] TopicMessageProcess.resultProcess() action=UNUI, result=" + result + ", UserId=" + topicTypeIds.get(0) + ", TopicType=" + topicTypeIds.get(1) + ", TopicId=" + topicTypeIds.get(2));
				}
			} catch (MessageSendException e2) {
				this.logger.error("[Repository] TopicMessageProcess.Exception :" + e2);
			} catch (AnalyzeProcessException e2) {
				this.logger.error("[Repository] TopicMessageProcess.Exception :" + e2);
			}
		} else if (xpMsg.getAction() == Constants.Action.MSGC) {
			List<String> topicTypeIds = xpMsg.getFields();
			List<String> useridTopictypeTopicid = xpMsg.getFields();
			// A failed executeQuery returns Integer -1, which is not a List, so selectedList
			// becomes null and the request gets the error reply below.
			List<List> selectedList = (result instanceof List) ? (List<List>) result : null;
			int count = (selectedList != null) ? selectedList.size() : 0;
			for (int i=0; i<count; i++) {
				List list = selectedList.get(i);
			}
			try {
				// A list of fields, even an empty one, always gets an OK reply with the selected
				// rows. Only a null list or a failed query gets MSGC_SYSTEM_ERROR.
				if (useridTopictypeTopicid != null && selectedList != null) {
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityProtocolService) {
						MiPlatformPublisherReliabilityProtocolService miPlatformPublisherReliabilityProtocolService = (MiPlatformPublisherReliabilityProtocolService)this.publishProtocol;
						// The OK reply carries the selected rows exactly as the count query
						// returned them.
						miPlatformPublisherReliabilityProtocolService.sendMSGCOk(xpMsg, selectedList, xpMsg.getServant().getSocketChannel());
					}
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyProtocolService) {
						MiPlatformPublisherReliabilityNettyProtocolService miPlatformPublisherReliabilityNettyProtocolService = (MiPlatformPublisherReliabilityNettyProtocolService)this.publishProtocol;
						if (xpMsg.getServant().getIsRuntime()) {
							miPlatformPublisherReliabilityNettyProtocolService.sendMSGCOkRuntime(xpMsg, selectedList, xpMsg.getServant().getChannel());
						}
						else {
							miPlatformPublisherReliabilityNettyProtocolService.sendMSGCOkJson(xpMsg, selectedList, xpMsg.getServant().getChannel());
						}
					}
					//Project ID 사용.
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {						
						MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService)this.publishProtocol;
						if (xpMsg.getServant().getIsRuntime()) {							
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendMSGCOkRuntime(xpMsg, selectedList, xpMsg.getServant().getChannel());
						}
						else {
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendMSGCOkJson(xpMsg, selectedList, xpMsg.getServant().getChannel());
						}
					}
				} else {
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityProtocolService) {
						MiPlatformPublisherReliabilityProtocolService miPlatformPublisherReliabilityProtocolService = (MiPlatformPublisherReliabilityProtocolService)this.publishProtocol;
						// Error replies carry the request's fields, the same list as topicTypeIds.
						miPlatformPublisherReliabilityProtocolService.sendMSGCFail(xpMsg.getServant().getSocketChannel(), "MSGC_SYSTEM_ERROR", topicTypeIds);
					}
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyProtocolService) {
						MiPlatformPublisherReliabilityNettyProtocolService miPlatformPublisherReliabilityNettyProtocolService = (MiPlatformPublisherReliabilityNettyProtocolService)this.publishProtocol;
						if (xpMsg.getServant().getIsRuntime()) {
							miPlatformPublisherReliabilityNettyProtocolService.sendMSGCFailRuntime(xpMsg.getServant().getChannel(), "MSGC_SYSTEM_ERROR", topicTypeIds);							
						}
						else {
							miPlatformPublisherReliabilityNettyProtocolService.sendMSGCFailJson(xpMsg.getServant().getChannel(), "MSGC_SYSTEM_ERROR", topicTypeIds);
						}
					}
					//Project ID 사용.
					if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {						
						MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService)this.publishProtocol;
						if (xpMsg.getServant().getIsRuntime()) {						
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendMSGCFailRuntime(xpMsg.getServant().getChannel(), "MSGC_SYSTEM_ERROR", topicTypeIds);							
						}
						else {
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendMSGCFailJson(xpMsg.getServant().getChannel(), "MSGC_SYSTEM_ERROR", topicTypeIds, xpMsg);
						}
					}
				}
				// As for ADUI, the configured service type decides whether four or three fields
				// are logged.
				if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {
					logger.debug("[Repository] TopicMessageProcess.resultProcess() action=MSGC, result=" + result + ", ProjectID=" + topicTypeIds.get(0) + ", UserId=" + topicTypeIds.get(1) + ", TopicType=" + topicTypeIds.get(2) + ", TopicId=" + topicTypeIds.get(3));
				} else {
					logger.debug("[Repository] TopicMessageProcess.resultProcess() action=MSGC, result=" + result + ", UserId=" + topicTypeIds.get(0) + ", TopicType=" + topicTypeIds.get(1) + ", TopicId=" + topicTypeIds.get(2));
				}
			} catch (MessageSendException e3) {
				this.logger.error("[Repository] TopicMessageProcess.Exception :" + e3);
			} catch (AnalyzeProcessException e3) {
				this.logger.error("[Repository] TopicMessageProcess.Exception :" + e3);
			}
		} else if (xpMsg.getAction() == Constants.Action.RTID) {
			// Again a non-List result, the -1 from a failed query, becomes null and selects the
			// DATABASE_ERROR reply.
			List<List> selectedList = (result instanceof List) ? (List<List>) result : null;
			int count = (selectedList != null) ? selectedList.size() : 0;
			for (int i=0; i<count; i++) {
				List list = selectedList.get(i);
			}
			logger.debug("[Repository] TopicMessageProcess.resultProcess() action=RTID, result topic count=" + count);
			// Only the project-ID service answers RTID; with the other two service types no reply
			// is sent for this action.
			if (this.publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {
				MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService)this.publishProtocol;
				if (selectedList == null) {
					// the query failed: the reply that a database error gets
					List<String> projectUser = java.util.Arrays.asList(xpMsg.getProjectID(), xpMsg.getUserId());
					try {
						if (xpMsg.getServant().getIsRuntime()) {
							// The runtime fail reply gets an explicit NG status, while the JSON
							// form takes the request message instead.
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendRTIDFailRuntime(xpMsg.getServant().getChannel(), "NG", "DATABASE_ERROR", projectUser);
						} else {
							miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendRTIDFailJson(xpMsg.getServant().getChannel(), "DATABASE_ERROR", projectUser, xpMsg);
						}
					} catch (MessageSendException e3) {
						this.logger.error("[Repository] TopicMessageProcess.Exception :" + e3);
					}
				} else if (xpMsg.getServant().getIsRuntime()) {
					try {
						// The topic rows go out as selected, also when the list is empty, which
						// means the user has no topics.
						miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendRTIDOkRuntime(xpMsg, selectedList, xpMsg.getServant().getChannel());
					} catch (MessageSendException e3) {
						this.logger.error("[Repository] TopicMessageProcess.Exception :" + e3);
					} catch (AnalyzeProcessException e3) {
						this.logger.error("[Repository] TopicMessageProcess.Exception :" + e3);
					}
				} else {
					try {
						miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendRTIDOkJson(xpMsg, selectedList, xpMsg.getServant().getChannel());
					} catch (MessageSendException e3) {
						this.logger.error("[Repository] TopicMessageProcess.Exception :" + e3);
					} catch (AnalyzeProcessException e3) {
						this.logger.error("[Repository] TopicMessageProcess.Exception :" + e3);
					}
				}
			}
		}
	}

	@Override
	public void setMonitoringData(long tookTime) {
		// Query time is added to the topic statistics bucket, shared by every action this class
		// handles.
		repositoryService.setMonitoringData(repositoryService.getTopicStatistics(), tookTime);
	}

	@Override
	public void increaseThreadCount() {
		// Thread counts go into the same topic statistics bucket as the timings.
		repositoryService.increaseThreadCount(repositoryService.getTopicStatistics());	
	}

	@Override
	public void deceaseThreadCount() {
		// Must be paired with increaseThreadCount by the caller, or the topic thread count drifts.
		repositoryService.decreaseThreadCount(repositoryService.getTopicStatistics());
	}
	
}
