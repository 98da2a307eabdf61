/*
 * Declares the JDBC operations the push service runs on stored messages, topic subscriptions, the
 * per-user delivery state of messages, notification history and device registration. Every method
 * uses a Connection supplied by the caller. In the Oracle implementation shown, the topic inserts
 * and device registrations leave that connection open, while the recordNotification methods close
 * it. Methods that declare SQLException pass database errors up. The batch-update, history and
 * device-info methods declare none, so they cannot let a checked SQLException escape. Many
 * operations come in pairs, one of which adds projectID for multi-project data.
 */
package com.talrifen.xpush.service.repository.job.sql;

import com.talrifen.xpush.apns.type.Result;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.notification.type.ApnsResult;
import com.talrifen.xpush.service.notification.type.GcmResult;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Query functions for Db.
 * 
 */
public interface QuerySet {
	/**
	 * Every value, dates included, is a String, so the compiler cannot catch arguments passed in
	 * the wrong order.
	 */
	public int insertMessage(Connection con, String msgID, String topicType, String topicId, String message, String date) throws SQLException;
	/**
	 * Here projectID comes last, as in insertTopicMessageWithProjectID. All arguments are
	 * Strings, so a swapped order still compiles.
	 */
	public int insertMessageWithProjectID(Connection con, String msgID, String topicType, String topicId, String message, String date, String projectID) throws SQLException;
	/**
	 * This overload differs only in arity and adds expirationDate right after date, so a call with
	 * seven Strings through insertMessage reaches this form.
	 */
	public int insertMessage(Connection con, String msgID, String topicType, String topicId, String message, String date, String expirationDate) throws SQLException;
	/**
	 * Eight Strings, with projectID placed after expirationDate.
	 */
	public int insertMessageWithProjectID(Connection con, String msgID, String topicType, String topicId, String message, String date, String expirationDate, String projectID) throws SQLException;
	
	public int deleteMessage(Connection con, String msgID) throws SQLException;
	
	/**
	 * The shown implementation stores date as both register and modified date. The project form
	 * below takes projectID first, ahead of userID, whereas the ...WithProjectID methods take it
	 * last.
	 */
	public int insertTopic(Connection con, String userID, String topicType, String topicId, String date, String active) throws SQLException;	
	public int insertTopic(Connection con, String projectID, String userID, String topicType, String topicId, String date, String active) throws SQLException;
	/**
	 * In the shown implementation this form defaults active to 'Y'.
	 */
	public int insertTopic(Connection con, String userID, String topicType, String topicId, String date) throws SQLException;	
	/**
	 * The row is picked by a long id passed after all the String fields.
	 */
	public int updateTopic(Connection con, String userID, String topicType, String topicId, String date, String active, long id) throws SQLException;
	public int updateTopic(Connection con, String projectID, String userID, String topicType, String topicId, String date, String active, long id) throws SQLException;

	public int deleteTopicById(Connection con, long id) throws SQLException;	
	public int deleteTopic(Connection con, String userID, String topicType, String topicId) throws SQLException;
	public int deleteTopicByUserId(Connection con, String userID) throws SQLException;
	
	/**
	 * Returns a raw List, so the element type is not fixed by this interface.
	 */
	public List selectMessage(Connection con, String msgID) throws SQLException;	
	public List selectMessage(Connection con, String msgID, String projectID) throws SQLException;	
	public List<List> selectMessageIDList(Connection con, String date) throws SQLException;	
	/**
	 * In the Oracle implementation, both forms insert one t_user_message row for each active
	 * subscriber of the topic and return how many rows were inserted.
	 */
	public int insertTopicMessage(Connection con, String msgID, String topicType, String topicId) throws SQLException;
	public int insertTopicMessageWithProjectID(Connection con, String msgID, String topicType, String topicId, String projectID) throws SQLException;
	public int deleteTopicMessage(Connection con, String msgID, String msgState) throws SQLException;
	public List<List> selectNotReceivedMessage(Connection con, String userID, String topicType, String topicId) throws SQLException;
	public List<List> selectNotReceivedMessage(Connection con, String userID, String topicType, String topicId, boolean isRequestOnlyStateZero) throws SQLException;
	public List<List> selectNotReceivedMessage(Connection con, String projectID, String userID, String topicType, String topicId, boolean isRequestOnlyStateZero) throws SQLException;
	public List<List> selectNotReceivedMessageAll(Connection con, String userID) throws SQLException;
	public List<List> selectNotReceivedMessageIDList(Connection con, String userID) throws SQLException;	
	public List<String> selectNotReceivedMessageIDTopicList(Connection con, String userID, String topicType, String topicId) throws SQLException;
	public List<String> selectNotReceivedMessageIDTopicList(Connection con, String userID, String topicType, String topicId, boolean isRequestOnlyStateZero) throws SQLException;
	public List<String> selectNotReceivedMessageIDTopicList(Connection con, String projectID, String userID, String topicType, String topicId, boolean isRequestOnlyStateZero) throws SQLException;
	
	public long countNotReceivedMessage(Connection con, String userID) throws SQLException;
	public long countNotReceivedMessageTopic(Connection con, String userID, String topicType, String topicId) throws SQLException;
	public long countNotReceivedMessageTopic(Connection con, String userID, String topicType, String topicId, boolean isRequestOnlyStateZero) throws SQLException;
	public long countNotReceivedMessageTopic(Connection con, String projectID, String userID, String topicType, String topicId, boolean isRequestOnlyStateZero) throws SQLException;	
	public List<List> countNotReceivedMessageUserTopic(Connection con, String userID, String topicType, String topicId) throws SQLException;
	public List<List> countNotReceivedMessageUserTopic(Connection con, String userID, String topicType, String topicId, boolean isRequestOnlyStateZero) throws SQLException;
	public List<List> countNotReceivedMessageUserTopic(Connection con, String projectID, String userID, String topicType, String topicId, boolean isRequestOnlyStateZero) throws SQLException;
	
	/**
	 * Takes the caller's Logger, as do the batch update and history methods below.
	 */
	public List<List> listTopic(Connection con, String projectID, String userID, Logger logger) throws SQLException;
	
	public long countUserMessage(Connection con, String msgID, String msgState) throws SQLException;
	public int selectOne(Connection con, String sql) throws SQLException;
	
	//topic management
	public List<List> selectTopic(Connection con, String userID, String topicType, String topicId) throws SQLException;
	public List<List> selectTopic(Connection con, String projectID, String userID, String topicType, String topicId) throws SQLException;
	
	//batch mode
	public int[] updateTopicMessage(Connection con, List<Object> msgList, Logger logger);
	public int[] updateTopicMessage(Connection con, List<Object> msgList, Logger logger, int batchAtOnceSize);
	public int[] updateTopicMessage(Connection con, List<Object> msgList, Logger logger, int batchAtOnceSize, PublishProtocol publishProtocol);
	
	//device token
	public void recordNotification(Connection connection, Notification notification, Topic topic);
	/**
	 * The array holds one count per device in device order, unless a BatchUpdateException replaces
	 * it with the driver's counts for the failing batch.
	 */
	public int[] recordNotification(Connection connection, Notification notification, Topic topic, int batchAtOnceCount);
	/**
	 * Device order here is the iteration order of the notification's device map.
	 */
	public int[] recordNotificationMultiAppWithProjectID(Connection connection, NotificationMultiAppWithProjectID notificationMultiAppWithProjectID, Topic topic, int batchAtOnceCount);
	
	public void updateResult(Connection connection, Notification notification, Result result);
	public void updateResult(Connection connection, String messageID, String deviceToken, String result);
	public void updateResult(Connection connection, String messageID, String deviceToken, String result, String errorCode);
	/**
	 * Takes a raw ArrayList of results. This batch form returns int[], while the APNs and GCM
	 * forms return nothing.
	 */
	public int[] updateHistory(Connection connection, ArrayList results, int batchAtOnceCount);
	public void updateHistory(Connection connection, ApnsResult[] results, Logger logger);
	public void updateHistory(Connection connection, GcmResult[] results, String messageID, Logger logger);
	
	/**
	 * In the Oracle implementation, this form rethrows a constraint violation, while the project
	 * form logs it and returns 0.
	 */
	public int registerDevice(Connection connection, String userId, String deviceToken, String os, String osversion) throws SQLException;
	public int registerDevice(Connection connection, String projectID, String bundleID, String userId, String deviceToken, String os, String osversion) throws SQLException;
	/**
	 * Unlike registerDevice, these forms declare no SQLException.
	 */
	public void updateDeviceInfo(Connection connection, String deviceId, boolean isRemoved);
	public void updateDeviceInfo(Connection connection, String deviceId, String projectID, String bundleID, boolean isRemoved);
	
	public int findUnreceivedMessage(Connection connection, String deviceId);
	public int findUnreceivedMessage(Connection connection, String deviceId, boolean isBadgeOnlyStateZero);
	/**
	 * bundleID comes before projectID here, which is the reverse of registerDevice and
	 * updateDeviceInfo, where projectID comes first; all are Strings, so a swap still compiles.
	 */
	public int findUnreceivedMessageMultiAppWithProjectID(Connection connection, String deviceId, String bundleID, String projectID);	
	public int findUnreceivedMessageMultiAppWithProjectID(Connection connection, String deviceId, String bundleID, String projectID, boolean isBadgeOnlyStateZero);	
	
	/**
	 * Takes a raw ArrayList and returns a map from String keys to raw ArrayList values; the
	 * element types are left to the implementation.
	 */
	public Map<String,ArrayList> findDeviceInfo(Connection connection, ArrayList deviceInfoList);
	public Map<String,ArrayList> findDeviceInfoWithProjectID(Connection connection, ArrayList deviceInfoList);
}
