/*
 * Writes Oracle rows for topic subscriptions, per-user message fan-out, notification records and
 * device registrations, and takes each row ID from a sequence's nextval inside the SQL. The topic
 * and message inserts bind their parameters and hand the statement to the inherited
 * executeUpdateStatement, returning its row count and letting SQLException reach the caller. The
 * recordNotification methods write one t_notification row per device token, and each one closes
 * the connection it was given in its finally block, so the caller must not use that connection
 * afterwards. The batch variants switch auto-commit off, flush and commit every batchAtOnceCount
 * rows, and return per-row update counts. The registerDevice methods insert one t_mobile row and
 * close only their own statement.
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
 * Oracle statements that fill every ID column from a named sequence inside the SQL, so no caller
 * supplies or reads back an ID.
 */
public class OracleSql2511DontUseTrigger extends reliableSql2511 {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public int insertTopicMessage(Connection con, String msgID, String topicType, String topicId) throws SQLException {
        
        //query : ORACLE
        //[SQUARE BRACKET NOT SUPPORTED!]
        String sql = "insert into t_user_message( ID, USER_ID, MESSAGE_ID, MESSAGE_STATE) select t_user_message_sequence.nextval, t_topic.USER_ID, ?, '0' from t_topic where t_topic.topic_type = ? and t_topic.topic_id = ? and t_topic.active = ?"; //oracle sequence
        PreparedStatement ps = null;
        ps = con.prepareStatement(sql);
        ps.setString(1, msgID);
        ps.setString(2, topicType);
        ps.setString(3, topicId);
        ps.setString(4, "Y");

        int nRow = executeUpdateStatement(con, ps);
        return nRow;
    }

    @Override
    public int insertTopicMessageWithProjectID(Connection con, String msgID, String topicType, String topicId, String projectID) throws SQLException {

        //query : ORACLE
        //[SQUARE BRACKET NOT SUPPORTED!]
        String sql = "insert into t_user_message( ID, PROJECT_ID, USER_ID, MESSAGE_ID, MESSAGE_STATE) select t_user_message_sequence.nextval, ? ,t_topic.USER_ID, ?, '0' from t_topic where t_topic.project_id = ? and t_topic.topic_type = ? and t_topic.topic_id = ? and t_topic.active = ?"; //oracle sequence
        PreparedStatement ps = null;
        ps = con.prepareStatement(sql);
        ps.setString(1, projectID);
        ps.setString(2, msgID);
        ps.setString(3, projectID);
        ps.setString(4, topicType);
        ps.setString(5, topicId);
        ps.setString(6, "Y");

        int nRow = executeUpdateStatement(con, ps);
        return nRow;
    }

    @Override
    public int insertTopic(Connection con, String userID, String topicType, String topicId, String date) throws SQLException {
        
        // New topics made through this overload are always active ("Y").
        return insertTopic(con, userID, topicType, topicId, date, "Y");
    }

    @Override
    public int insertTopic(Connection con, String userID, String topicType, String topicId, String date, String active) throws SQLException {
        //query : OLACLE
        //[SQUARE BRACKET NOT SUPPORTED!]
        String sql = "insert into t_topic( ID, USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, MODIFIED_DATE, ACTIVE) values (t_topic_sequence.nextval, ?, ?, ?, ?, ?, ?)"; //oracle sequence
        PreparedStatement ps = null;
        ps = con.prepareStatement(sql);
        ps.setString(1, userID);
        ps.setString(2, topicType);
        ps.setString(3, topicId);
        ps.setString(4, date);
        ps.setString(5, date);
        ps.setString(6, active);

        int nRow = executeUpdateStatement(con, ps);
        return nRow;
    }

    @Override
    public int insertTopic(Connection con, String projectID, String userID, String topicType, String topicId, String date, String active) throws SQLException {
        //query : OLACLE
        //[SQUARE BRACKET NOT SUPPORTED!]
        String sql = "insert into t_topic( ID, PROJECT_ID, USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, MODIFIED_DATE, ACTIVE) values (t_topic_sequence.nextval, ?, ?, ?, ?, ?, ?, ?)"; //oracle sequence
        PreparedStatement ps = null;
        ps = con.prepareStatement(sql);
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

    @Override
    public void recordNotification(Connection connection, Notification notification, Topic topic) {

        // One row per device token, stored with RESULT "0" and a null ERROR_CODE, so it is
        // recorded as not yet checked.
        String recordMessageToOracle = "insert into t_notification(ID, MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE) values(t_notification_sequence.nextval, ?, ?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement query = null;
        
        try {
            query = connection.prepareStatement(recordMessageToOracle);

            // The connection's auto-commit setting is left as it is. With auto-commit on, each row
            // commits on its own, and rows inserted before a failure stay. With it off, all rows
            // commit once after the loop.
            for (String deviceid : notification.getDeviceIDs()) {

                query.setString(1, notification.getMessageId());
                query.setString(2, deviceid);
                query.setString(3, topic.getType());
                query.setString(4, topic.getId());
                query.setString(5, notification.getMessage());
                
                // The timestamp is taken again for each row, so rows from one call can carry
                // different CHECK_DATE values.
                String datetime = DateUtil.getDateTimeString(System.currentTimeMillis());
                query.setString(6, datetime);
                
                //RESULT : 0 - not check, 1 - success, 2 - fail
                String result = "0";
                query.setString(7, result);
                query.setString(8, null); //Error Message

                query.executeUpdate();
            }
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
            
        } catch (SQLException e) {
            logger.error("[OracleSql2511DontUseTrigger] : Occured SQLException." + e);
            try {
                if (!connection.getAutoCommit()) connection.rollback();
            } catch (SQLException e1) {
                logger.error("[OracleSql2511DontUseTrigger] : Occured SQLException." + e1);
            }
        } catch (Exception e) {
            logger.error("[OracleSql2511DontUseTrigger] : Occured Exception." + e);
        } finally {
            try {
                if (query != null) query.close();
                // The connection is closed even on success, so ownership of the caller's
                // connection ends with this call.
                if (connection != null) connection.close();
            } catch (SQLException e) {
                logger.error("[OracleSql2511DontUseTrigger] : Occured Close SQLException." + e);
            }
            
        }
        
    }

    @Override
    public int[] recordNotification(Connection connection, Notification notification, Topic topic, int batchAtOnceCount) {

        /*
         * insert into notification STAGING Table
         */
        //query oracle
        String recordMessageToDb = "insert into t_notification(ID, MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE) values(t_notification_sequence.nextval,?, ?, ?, ?, ?, ?, ?, ?)";

        PreparedStatement query = null;

        boolean check = false;
        // getDeviceIDs() is an array here, and its length sizes the result. Each slot stays 0
        // until the batch holding that row has run.
        int deviceCount = notification.getDeviceIDs().length;
        int[] insertCount = new int[deviceCount];

        try {
            // Auto-commit is turned off so each flushed batch commits as one unit. The connection
            // is left in this mode until it is closed in finally.
            if (connection.getAutoCommit() == true) {
                connection.setAutoCommit(false);
            }
        } catch (SQLException e1) {
            logger.error("[OracleSql2511DontUseTrigger] : Occured SQLException." + e1);
        }
        
        try {

            query = connection.prepareStatement(recordMessageToDb);

            for (int i = 0; i < deviceCount; i++) {
        
                String deviceid = notification.getDeviceIDs()[i];

                query.setString(1, notification.getMessageId());
                query.setString(2, deviceid);
                query.setString(3, topic.getType());
                query.setString(4, topic.getId());
                query.setString(5, notification.getMessage());

                String datetime = DateUtil.getDateTimeString(System.currentTimeMillis());
                query.setString(6, datetime);
                
                //RESULT : 0 - not check, 1 - success, 2 - fail
                String result = "0";
                query.setString(7, result);
                query.setString(8, null);
                query.addBatch();

                // A flush runs when the zero-based index is a nonzero multiple of
                // batchAtOnceCount. With a batch size of 3 and 7 devices, the first flush at i=3
                // sends rows 0 to 3 (four rows), and the second at i=6 sends rows 4 to 6. A batch
                // size of 0 makes the modulo throw ArithmeticException once a second row is added.
                // The generic catch then logs it and zero counts are returned.
                if (i != 0 && i % batchAtOnceCount == 0) {

                    int[] batchCount = query.executeBatch();
                    // The counts are copied so they end at slot i. In the 3-and-7 example, the
                    // first flush writes 4 counts from offset 3+1-4=0, and the second writes 3
                    // counts from offset 6+1-3=4.
                    System.arraycopy(batchCount, 0, insertCount, i + 1 - batchCount.length, batchCount.length);
                    if (!connection.getAutoCommit()) {
                        connection.commit();
                    }

                    /*
                     * addBatch 부분 수행후, batch execute 가 이루어진경우 중복 수행을 막기 위함
                     */
                    if (deviceCount == i + 1) {

                        check = true;
                    }
                }
            }
            // check is true only when the last row itself triggered a flush, so this final
            // executeBatch sends the remainder and an empty batch is never executed twice.
            if (check == false) {

                int[] batchCount = query.executeBatch();
                // The remainder always ends at the last slot, so its counts are copied from offset
                // deviceCount minus their length.
                System.arraycopy(batchCount, 0, insertCount, deviceCount - batchCount.length, batchCount.length);
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            }

        } catch (BatchUpdateException bExp) {

            try {
                // The rollback undoes only the batch that failed. Batches flushed earlier were
                // already committed and stay in the table.
                connection.rollback();
            } catch (SQLException e) {
                logger.error("[OracleSql2511DontUseTrigger] : Occured SQLException." + e);
            }

            logger.error("[OracleSql2511DontUseTrigger] : Occured BatchUpdateException." + bExp);
            /*
             * 실패한 batch 의 update count 를 return
             */
            int[] updateCount = bExp.getUpdateCounts();
            // The counts of the failed batch are returned instead of insertCount. On any other
            // exception insertCount keeps the counts of the successful batches, or stays all
            // zeros if none ran.
            return updateCount;

        } catch (SQLException e) {

            logger.error("[OracleSql2511DontUseTrigger] : Occured SQLException." + e);
            try {
                connection.rollback();
            } catch (SQLException e1) {
                logger.error("[OracleSql2511DontUseTrigger] : Occured SQLException." + e1);
            }
        } catch (Exception e) {

            logger.error("[OracleSql2511DontUseTrigger] : Occured Exception." + e);
        } finally {

            try {
                if (query != null) query.close();
                // As in the single-row variant, the caller's connection is closed here whatever
                // the outcome.
                if (connection != null) connection.close();
            } catch (SQLException e) {

                logger.error("[OracleSql2511DontUseTrigger] : Occured Close SQLException." + e);
            }

        }

        return insertCount;
    }

    @Override
    public int[] recordNotificationMultiAppWithProjectID(Connection connection, NotificationMultiAppWithProjectID notificationMultiAppWithProjectID, Topic topic, int batchAtOnceCount) {

        /*
         * insert into notification STAGING Table
         */
        //query oracle
        String recordMessageToDb = "insert into t_notification(ID, MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE, PROJECT_ID, BUNDLE_ID) values(t_notification_sequence.nextval,?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        PreparedStatement query = null;

        boolean check = false;
        // Here getDeviceIDs() is a map keyed by device token, and its size fixes the length of the
        // result.
        int deviceCount = notificationMultiAppWithProjectID.getDeviceIDs().size();
        int[] insertCount = new int[deviceCount];

        // i counts the rows added so far, not an index. It is increased before the flush test, so
        // each batch holds exactly batchAtOnceCount rows.
        int i = 0;
        try {
            if (connection.getAutoCommit() == true) {
                connection.setAutoCommit(false);
            }
        } catch (SQLException e1) {
            logger.error("[OracleSql2511DontUseTrigger] : Occured SQLException." + e1);
        }

        try {

            query = connection.prepareStatement(recordMessageToDb);
            
            // Each value list must hold the project ID at index 0 and the bundle ID at index 1, or
            // the get calls throw. HashMap iteration order is unspecified, so slots in insertCount
            // follow key order, not the order the tokens were added.
            HashMap<String, List> maps = (HashMap) notificationMultiAppWithProjectID.getDeviceIDs();
            Set key = maps.keySet();
            Iterator<String> iter = key.iterator();

            while (iter.hasNext()) {

                String deviceId = iter.next();
                String projectID = (String) maps.get(deviceId).get(0);
                String bundleID  = (String) maps.get(deviceId).get(1);
                
                query.setString(1, notificationMultiAppWithProjectID.getMessageId());
                query.setString(2, deviceId);
                query.setString(3, topic.getType());
                query.setString(4, topic.getId());
                query.setString(5, notificationMultiAppWithProjectID.getMessage());

                String datetime = DateUtil.getDateTimeString(System.currentTimeMillis());
                query.setString(6, datetime);

                //RESULT : 0 - not check, 1 - success, 2 - fail
                String result = "0";
                query.setString(7, result);
                query.setString(8, null);
                
                query.setString(9, projectID);
                query.setString(10, bundleID);
                query.addBatch();

                i++;

                // With a batch size of 3 and 7 tokens, flushes run at i=3 and i=6, copying counts
                // from offsets 0 and 3. The last row is sent by the final executeBatch at offset
                // 7-1=6. A batch size of 0 throws ArithmeticException on the first row.
                if (i != 0 && i % batchAtOnceCount == 0) {

                    int[] batchCount = query.executeBatch();
                    System.arraycopy(batchCount, 0, insertCount, i - batchCount.length, batchCount.length);
                    if (!connection.getAutoCommit()) {
                        connection.commit();
                    }

                    /*
                     * addBatch 부분 수행후, batch execute 가 이루어진경우 중복 수행을 막기 위함
                     */
                    if (deviceCount == i) {

                        check = true;
                    }
                }
            }
            if (check == false) {

                int[] batchCount = query.executeBatch();
                // After the loop, i equals deviceCount, so the remainder's counts end at the last
                // slot.
                System.arraycopy(batchCount, 0, insertCount, i - batchCount.length, batchCount.length);
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            }

        } catch (BatchUpdateException bExp) {

            try {
                // This rollback affects only the failed batch's uncommitted rows, and the method
                // then returns the driver's counts for that batch, not insertCount.
                connection.rollback();
            } catch (SQLException e) {
                logger.error("[OracleSql2511DontUseTrigger] : Insert Batch rollback Exception." + e);
            }

            logger.error("[OracleSql2511DontUseTrigger] : Insert Batch ExcuteBatch Exception." + bExp);
            /*
             * 실패한 batch 의 update count 를 return
             */
            int[] updateCount = bExp.getUpdateCounts();
            return updateCount;

        } catch (SQLException e) {

            logger.error("[OracleSql2511DontUseTrigger] : Insert Batch SqlException." + e);
            try {
                connection.rollback();
            } catch (SQLException e1) {
                logger.error("[OracleSql2511DontUseTrigger] : Insert Batch rollback Exception." + e1);
            }
        } catch (Exception e) {

            // Any other exception, including a ClassCastException from the map cast, leaves
            // insertCount with only the counts of batches already committed.
            logger.error("[OracleSql2511DontUseTrigger] : Insert Batch Exception." + e);
        } finally {

            try {
                if (query != null) query.close();
                if (connection != null) connection.close();
            } catch (SQLException e) {

                logger.error("[OracleSql2511DontUseTrigger] : Insert Batch Close Exception." + e);
            }

        }

        return insertCount;

    }

    @Override
    public int registerDevice(Connection connection, String userId, String deviceToken, String os, String osversion) throws SQLException {

        // REGISTER and ACTIVE are fixed to 'Y', and the same timestamp fills both date columns.
        String sql = "insert into t_mobile( ID, USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE, REGISTERED_DATE, MODIFIED_DATE) values(t_mobile_sequence.nextval, ?, ?, ?, ?, 'Y', 'Y', ?, ?)"; //oracle sequence
        PreparedStatement query = null;

        query = connection.prepareStatement(sql);
        query.setString(1, userId);
        query.setString(2, deviceToken);
        query.setString(3, os);
        query.setString(4, osversion);
        String dateTime = DateUtil.getDateTime();
        query.setString(5, dateTime);
        query.setString(6, dateTime);

        int updated;
        try {
            // Any SQLException, including a duplicate-key violation, reaches the caller. The
            // statement is closed either way, but the connection is left open.
            updated = query.executeUpdate();
        } finally {
            if (query != null) query.close();
        }

        return updated;
    }

    @Override
    public int registerDevice(Connection connection, String projectID, String bundleID, String userId, String deviceToken, String os, String osversion) throws SQLException {

        String sql = "insert into t_mobile( ID, PROJECT_ID, BUNDLE_ID, USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE, REGISTERED_DATE, MODIFIED_DATE) values(t_mobile_sequence.nextval, ?, ?, ?, ?, ?, ?, 'Y', 'Y', ?, ?)"; //oracle sequence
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

        // It starts at 0 so that a duplicate token, whose exception is caught below, returns 0
        // rows instead of throwing.
        int updated = 0;
        
        try {
            updated = query.executeUpdate();
        } catch (SQLIntegrityConstraintViolationException e) {
            logger.error("[Notification RGST] : Same Device Token\n\tdeviceToken:"+deviceToken+"\n\tprojectId:"+projectID+"\n\tuserId:"+userId+"\n");
        } finally {
            if (query != null) query.close();
        }

        return updated;
    }

}
