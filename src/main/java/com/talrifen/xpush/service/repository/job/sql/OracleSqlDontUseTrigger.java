/*
 * Implements the Oracle forms of the topic, user-message, notification-history and
 * device-registration inserts declared by QuerySet, overriding reliableSql. Each insert takes its
 * primary key from a named Oracle sequence through nextval inside the statement itself, so no
 * database trigger is needed to fill ID. The topic inserts go through executePreparedUpdate, which
 * binds every argument as a string and returns the affected row count, and they leave the caller's
 * Connection open and its commit mode unchanged. The recordNotification methods handle commit and
 * rollback themselves, log errors instead of throwing, and close the Connection before returning.
 */
package com.talrifen.xpush.service.repository.job.sql;

import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;
import com.talrifen.xpush.service.repository.util.DateUtil;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extend ReliableSql for Oracle
 * - without trigger.
 * 
 */
public class OracleSqlDontUseTrigger extends reliableSql{
	
	/**
	 * Built from getClass(), so a subclass logs under its own class name.
	 */
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Fans one message out to subscribers: the INSERT ... SELECT writes one t_user_message row
	 * with state '0' for each t_topic row that matches the type and id and has active 'Y', and
	 * returns that row count. A topic with three active subscribers and one inactive one gives 3,
	 * and no match inserts nothing and gives 0. The bound values are msgID, topicType and topicId,
	 * in placeholder order.
	 */
	@Override
	public int insertTopicMessage(Connection con, String msgID, String topicType, String topicId) throws SQLException
	{
		String sql = new StringBuilder()
			.append("insert into t_user_message(id,user_id,message_id,message_state)")
			.append("select t_user_message_sequence.nextval, t_topic.USER_ID, ")
			.append("?")
			.append(", '0' from t_topic where t_topic.topic_type = ")
			.append("?")
			.append(" and t_topic.topic_id = ")
			.append("?")
			.append(" and t_topic.active = '")
			.append("Y")
			.append("'")
			.toString();
					
		String name = "Insert TOPICMESSAGE";
		int nRow = executePreparedUpdate(con, sql, msgID, topicType, topicId);
		
		return nRow;
	}
	
	/**
	 * Same fan-out limited to one project. projectID is bound twice, first as the value stored in
	 * each new row and then as the t_topic filter, so the five values in placeholder order are
	 * projectID, msgID, projectID, topicType and topicId.
	 */
	@Override
	public int insertTopicMessageWithProjectID(Connection con, String msgID, String topicType, String topicId, String projectID) throws SQLException
	{
		String sql = new StringBuilder()
			.append("insert into t_user_message(id,project_id,user_id,message_id,message_state)")
			.append("select t_user_message_sequence.nextval,")
			.append("?")
			.append(", t_topic.USER_ID, ")
			.append("?")
			.append(", '0' from t_topic where t_topic.project_id = ")
			.append("?")
			.append(" and t_topic.topic_type = ")
			.append("?")
			.append(" and t_topic.topic_id = ")
			.append("?")
			.append(" and t_topic.active = '")
			.append("Y")
			.append("'")
			.toString();
					
		String name = "Insert TOPICMESSAGE";
		int nRow = executePreparedUpdate(con, sql, projectID, msgID, projectID, topicType, topicId);
		
		return nRow;
	}
	
	/**
	 * The same date fills both register_date and modified_date, so a new topic starts with equal
	 * values in the two columns; ID comes from t_topic_sequence.
	 */
	@Override
	public int insertTopic(Connection con, String userID, String topicType, String topicId, String date, String active) throws SQLException
	{
		String sql = "insert into t_topic(id, user_id, topic_type, topic_id, register_date, modified_date, active) values" + 
				" (t_topic_sequence.nextval, ?, ?, ?, ?, ?, ?)";
		
		int nRow = executePreparedUpdate(con, sql, userID, topicType, topicId, date, date, active);
		
		return nRow;
	}
	
	/**
	 * projectID is the first bound value, ahead of userID, and date again fills both date columns.
	 */
	@Override
	public int insertTopic(Connection con, String projectID, String userID, String topicType, String topicId, String date, String active) throws SQLException
	{
		String sql = "insert into t_topic(id, project_id, user_id, topic_type, topic_id, register_date, modified_date, active) values" + 
				" (t_topic_sequence.nextval, ?, ?, ?, ?, ?, ?, ?)";
		
		int nRow = executePreparedUpdate(con, sql, projectID, userID, topicType, topicId, date, date, active);
		
		return nRow;
	}
	
	/**
	 * Defaults active to 'Y' by delegating to the six-argument form.
	 */
	@Override
	public int insertTopic(Connection con, String userID, String topicType, String topicId, String date) throws SQLException
	{
		return insertTopic(con, userID, topicType, topicId, date, "Y");
	}
	
	// Runs an update with all values bound as string parameters
	private int executePreparedUpdate(Connection con, String sql, String... params) throws SQLException
	{
		PreparedStatement query = con.prepareStatement(sql);
		try {
			// params[i] goes to placeholder i+1 because JDBC parameter indexes start at 1. The
			// caller must pass exactly as many values as the SQL has placeholders, in the same
			// order.
			for (int i = 0; i < params.length; i++) {
				query.setString(i + 1, params[i]);
			}
			return query.executeUpdate();
		} finally {
			// Closes the statement whether executeUpdate succeeds or throws; any exception still
			// reaches the caller.
			query.close();
		}
	}
	
	/**
	 * Writes one t_notification history row per device ID of the notification through one reused
	 * statement. Each row gets RESULT '0', a NULL ERROR_CODE and a CHECK_DATE read from the clock
	 * for that row. Nothing is returned. SQL and other exceptions are only logged, and the given
	 * connection is closed in the finally block, so the caller must not use it afterwards.
	 */
	@Override
	public void recordNotification(Connection connection, Notification notification, Topic topic) {
		String recordMessageToOracle="insert into t_notification(ID, MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE) " +
				"values(t_notification_sequence.nextval, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		PreparedStatement query=null;
		
		String datetime=null;
		String result=null;
		
		try{
			query = connection.prepareStatement(recordMessageToOracle);

			for(String deviceid:notification.getDeviceIDs()) {
				
				query.setString(1, notification.getMessageId());
				query.setString(2, deviceid);
				query.setString(3, topic.getType());
				query.setString(4, topic.getId());
				query.setString(5, notification.getMessage());
				
				// Read again for each device, so in a long loop later rows can carry a later
				// CHECK_DATE than earlier ones.
				datetime=DateUtil.getDateTimeString(System.currentTimeMillis());
				query.setString(6, datetime);
				
				result="0";
				query.setString(7, result);
				
				// Passing null to setString binds SQL NULL for ERROR_CODE.
				query.setString(8, null);
				
				query.executeUpdate();
				
			}
			// With auto-commit on, each executeUpdate is already committed. With it off, this
			// single commit covers every row of the loop.
			if(!connection.getAutoCommit()) connection.commit();
			
			
		}catch(SQLException e){
			logger.error("[OracleSqlDontUseTrigger] : Occured SQLException."+e);
		}catch(Exception e){
			logger.error("[OracleSqlDontUseTrigger] : Occured Exception."+e);
		}finally{
			try {
				if(query!=null)query.close();
				if(connection!=null)connection.close();
			} catch (SQLException e) {
				logger.error("[OracleSqlDontUseTrigger] : Occured Close SQLException."+e);
			}
		}
	}

	/**
	 * Batched history insert. It switches the connection to manual commit, queues one row per
	 * device, and executes and commits the batch at intervals. The update counts of each batch are
	 * copied into insertCount at the positions of the devices that batch covered. Errors are
	 * logged, not thrown, and the connection is closed before returning with auto-commit still
	 * off.
	 */
	@Override
	public int[] recordNotification(Connection connection, Notification notification, Topic topic, int batchAtOnceCount) {
		String recordMessageToDb="insert into t_notification(ID, MESSAGE_ID, DEVICE_TOKEN, " + 
				"TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE" +
				") values(" +
				"t_notification_sequence.nextval," +
				"?, ?, ?, ?, ?, ?, ?, ?)";
		
		PreparedStatement query=null;
		
		String datetime=null;
		String result=null;
		
		boolean check=false;
		int deviceCount=notification.getDeviceIDs().length;
		//BatchUpdateException index
		int[] insertCount=new int[deviceCount];
		try {
			// If auto-commit cannot be switched off, the failure is only logged and the method
			// carries on. The getAutoCommit checks before each commit work in either mode.
			if(connection.getAutoCommit()){
				connection.setAutoCommit(false);
			}
		} catch (SQLException e) {
			logger.error("[OracleSqlDontUseTrigger] : Occured Exception."+e);
		}
		try{
			query = connection.prepareStatement(recordMessageToDb);
			for(int i=0;i<deviceCount;i++){
				String deviceid=notification.getDeviceIDs()[i];
				query.setString(1, notification.getMessageId());
				query.setString(2, deviceid);
				query.setString(3, topic.getType());
				query.setString(4, topic.getId());
				query.setString(5, notification.getMessage());
				
				datetime=DateUtil.getDateTimeString(System.currentTimeMillis());
				query.setString(6, datetime);
				
				result="0";
				query.setString(7, result);
				
				query.setString(8, null);
				query.addBatch();

				//batchAtOnceCount마다 executeBatch()
				if(i!=0 && i%batchAtOnceCount==0){
					// i is zero-based and i=0 is skipped, so the first flush runs at
					// i=batchAtOnceCount and covers batchAtOnceCount+1 rows, and later flushes
					// cover batchAtOnceCount rows. With batchAtOnceCount 3 and 7 devices, flushes
					// run at i=3 (4 rows, slots 0-3) and at i=6 (3 rows, slots 4-6). At i=6, i+1
					// equals 7, so check is set and the final flush is skipped. A batchAtOnceCount
					// of 0 makes i%0 throw ArithmeticException at i=1, and the generic catch logs
					// it.
					int[] batchCount=query.executeBatch();
					// The batch ends at device i, so its counts start at i+1-length; the 3-row
					// batch at i=6 lands at index 4.
					System.arraycopy(batchCount, 0, insertCount, i+1-batchCount.length, batchCount.length);
					if(!connection.getAutoCommit()) connection.commit();	//autoCommit이 false일때, commit
					if(deviceCount==(i+1)) check=true;	//마지막 요소까지 실행되었을때
				}
			}
			
			if(!check){	//남은 batch가 executeBatch()가 안되었을때
				int[] batchCount=query.executeBatch();
				// Leftover rows are the last ones queued, so their counts fill the tail. With 8
				// devices and batchAtOnceCount 3, the loop flushes 4 and then 3 rows, and this
				// call writes the one remaining count to index 7. A single device never flushes
				// inside the loop and runs here.
				System.arraycopy(batchCount, 0, insertCount, deviceCount-batchCount.length, batchCount.length);
				if(!connection.getAutoCommit()) connection.commit();	//autoCommit이 false일때, commit
			}
		}catch (BatchUpdateException bExp) {
			// Rolls back only work not yet committed. Batches committed by earlier flushes stay in
			// the table.
			try {connection.rollback();	//rollback()
			} catch (SQLException e) {
				logger.error("[OracleSqlDontUseTrigger] : Occured SQLException."+e);
			}
			logger.error("[OracleSqlDontUseTrigger] : Occured BatchUpdateException."+bExp);
			int[] updateCount=bExp.getUpdateCounts();
			// The result becomes the driver's counts for the failing batch, which need not have
			// deviceCount entries, in place of the per-device array.
			insertCount=updateCount;
		} catch(SQLException e){
			logger.error("[OracleSqlDontUseTrigger] : Occured SQLException."+e);
		} catch(Exception e){
			logger.error("[OracleSqlDontUseTrigger] : Occured Exception."+e);
		} finally {
			try {
				if(query!=null)	query.close();
				if(connection!=null)connection.close();
			} catch (SQLException e) {
				logger.error("[OracleSqlDontUseTrigger] : Occured Close SQLException."+e);
			}
		}
		
		return insertCount;
	}

	/**
	 * Multi-app form that also stores PROJECT_ID and BUNDLE_ID per device. The devices come from a
	 * map keyed by device token, whose value list holds the project ID at index 0 and the bundle
	 * ID at index 1. Rows follow the map's iteration order, so the slots of insertCount follow
	 * that order too.
	 */
	@Override
	public int[] recordNotificationMultiAppWithProjectID(Connection connection, NotificationMultiAppWithProjectID notificationMultiAppWithProjectID, Topic topic, int batchAtOnceCount) {
		String recordMessageToDb="insert into t_notification(ID, MESSAGE_ID, DEVICE_TOKEN, " + 
				"TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE, PROJECT_ID, BUNDLE_ID" +
				") values(" +
				"t_notification_sequence.nextval," +
				"?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		PreparedStatement query=null;
		
		String datetime=null;
		String result=null;
		
		boolean check=false;
		int deviceCount=notificationMultiAppWithProjectID.getDeviceIDs().size();
		//BatchUpdateException index
		int[] insertCount=new int[deviceCount];
		int i=0;
		try {
			if(connection.getAutoCommit()){
				connection.setAutoCommit(false);
			}
		} catch (SQLException e) {
			logger.error("[OracleSqlDontUseTrigger] : Occured SQLException."+e);
		}
		try{
			query = connection.prepareStatement(recordMessageToDb);
			// getDeviceIDs() must return a HashMap here. Any other Map type fails the cast with
			// ClassCastException, which the generic catch logs, and the method then returns the
			// all-zero array.
			HashMap<String, List> maps = (HashMap) notificationMultiAppWithProjectID.getDeviceIDs();
			Set key = maps.keySet();
		    Iterator<String> iter = key.iterator();
		    while(iter.hasNext()){
		        String deviceId = iter.next();
		        // Each value list needs at least two elements, or get(1) throws.
		        String projectID = (String) maps.get(deviceId).get(0);
		        String bundleID = (String) maps.get(deviceId).get(1);
		        
				query.setString(1, notificationMultiAppWithProjectID.getMessageId());
				query.setString(2, deviceId);
				query.setString(3, topic.getType());
				query.setString(4, topic.getId());
				query.setString(5, notificationMultiAppWithProjectID.getMessage());
				
				datetime=DateUtil.getDateTimeString(System.currentTimeMillis());
				query.setString(6, datetime);
				
				result="0";
				query.setString(7, result);
				
				query.setString(8, null);
				query.setString(9, projectID);
				query.setString(10, bundleID);
				query.addBatch();

				//batchAtOnceCount마다 executeBatch()
				if(++i!=0 && i%batchAtOnceCount==0){
					// i is incremented before the test, so it counts queued rows and each flush
					// covers exactly batchAtOnceCount rows. With batchAtOnceCount 3 and 7 devices,
					// flushes run at i=3 (slots 0-2) and at i=6 (slots 3-5), and the seventh row
					// runs after the loop into slot 6. When deviceCount is a multiple of
					// batchAtOnceCount, the last flush sets check and no extra executeBatch runs.
					int[] batchCount=query.executeBatch();
					System.arraycopy(batchCount, 0, insertCount, i-batchCount.length, batchCount.length);
					if(!connection.getAutoCommit()) connection.commit();	//autoCommit이 false일때, commit
					if(deviceCount==i) check=true;	//마지막 요소까지 실행되었을때
				}
            }
			
			if(!check){	//남은 batch가 executeBatch()가 안되었을때
				int[] batchCount=query.executeBatch();
				// After the loop i equals deviceCount, so i-length places the leftover counts at
				// the end of the array.
				System.arraycopy(batchCount, 0, insertCount, i-batchCount.length, batchCount.length);
				if(!connection.getAutoCommit()) connection.commit();	//autoCommit이 false일때, commit
			}
		}catch (BatchUpdateException bExp) {
			try {connection.rollback();	//rollback()
			} catch (SQLException e) {
				logger.error("[Notification] : Insert Batch rollback Exception."+e);
			}
			logger.error("[Notification] : Insert Batch ExcuteBatch Exception."+bExp);
			int[] updateCount=bExp.getUpdateCounts();
			insertCount=updateCount;
		} catch(SQLException e){
			logger.error("[Notification] : Insert Batch SqlException."+e);
		}catch(Exception e){
			logger.error("[Notification] : Insert Batch Exception."+e);
		}finally{
			try {
				if(query!=null)	query.close();
				if(connection!=null) connection.close();
			} catch (SQLException e) {
				logger.error("[Notification] : Insert Batch Close Exception."+e);
			}
		}
		
		return insertCount;
	}
	
	/**
	 * Inserts a t_mobile row with REGISTER and ACTIVE fixed to 'Y' and the current date in both
	 * date columns, and returns the insert count. Any SQLException from the insert, including a
	 * constraint violation, closes the statement and is rethrown. The connection stays open for
	 * the caller.
	 */
	@Override
	public int registerDevice(Connection connection, String userId, String deviceToken, String os, String osversion) throws SQLException{
		String sql = "insert into t_mobile( " +
				"ID, USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER_DATE, MODIFIED_DATE, REGISTER, ACTIVE" +
				")  " +
				"values(t_mobile_sequence.nextval, ?, ?, ?, ?, ?, ?, 'Y', 'Y')";
		String date=DateUtil.getDateTime();
		PreparedStatement query=null;
		int updated;
		
		query=connection.prepareStatement(sql);
		query.setString(1, userId);
		query.setString(2, deviceToken);
		query.setString(3, os);
		query.setString(4, osversion);
		query.setString(5, date);
		query.setString(6, date);
		try{
			updated = query.executeUpdate();
		}catch(SQLException e){
			query.close();
			throw e;
		}
		
		if(query!=null)query.close();
		
		return updated;
	}

	/**
	 * Unlike the four-argument form, an integrity constraint violation is logged as a
	 * same-device-token case, listing the token, project and user, and is not rethrown, so the
	 * method returns the initial 0. Other SQLExceptions close the statement and are rethrown.
	 */
	@Override
	public int registerDevice(Connection connection, String projectID, String bundleID, String userId, String deviceToken, String os, String osversion) throws SQLException{
		String sql = "insert into t_mobile( " +
				"ID, PROJECT_ID, BUNDLE_ID, USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER_DATE, MODIFIED_DATE, REGISTER, ACTIVE" +
				")  " +
				"values(t_mobile_sequence.nextval, ?, ?, ?, ?, ?, ?, ?, ?, 'Y', 'Y')";
		String date=DateUtil.getDateTime();
		PreparedStatement query=null;
		int updated = 0;
		
		query=connection.prepareStatement(sql);
		query.setString(1, projectID);
		query.setString(2, bundleID);
		query.setString(3, userId);
		query.setString(4, deviceToken);
		query.setString(5, os);
		query.setString(6, osversion);
		query.setString(7, date);
		query.setString(8, date);
		try{
			updated = query.executeUpdate();
		}catch(SQLIntegrityConstraintViolationException e){
			logger.error("[Notification RGST] : Same Device Token\n"+"\tdeviceToken:"+deviceToken+"\n\tprojectId:"+projectID+"\n\tuserId:"+userId+"\n");
		}catch(SQLException e){
			query.close();
			throw e;
		}
		if(query!=null)query.close();
		
		return updated;
	}
	
}
