/*
 * Holds the SQL text for the web-management screens over the topic, message, mobile and
 * notification tables, plus one helper that sends a failure reply and finishes a database
 * connection. Templates with '%s' take their values by text formatting inside quoted literals.
 * Templates with '?' take bound JDBC parameters in column order. The count and data query of each
 * table share the same from and where clauses, so both cover the same rows.
 */
package com.talrifen.xpush.service.webManagement;

import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.data.VariableList;
import com.talrifen.xapi.tx.HttpPlatformResponse;
import com.talrifen.xapi.tx.PlatformException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

public class WebManagementCommon {

	/********************************************************************
	 * [Topic Table]
	 ********************************************************************/
	public static String T_TOPIC_COUNT_SELECT_SQL = "select count(*) from t_topic ";
		
	public static String T_TOPIC_DATA_SELECT_SQL = "select ID, USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, Active from t_topic";
	
	public static String T_TOPIC_INSERT_SQL = "insert into t_topic (USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, ACTIVE) values ('%s', '%s', '%s', '%s', '%s')";
	
	public static String T_TOPIC_INSERT_PARAM_SQL = "insert into t_topic (USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, ACTIVE) values (?, ?, ?, ?, ?)";
	
	public static String T_TOPIC_DELETE_SQL = "delete from t_topic where ID='%s'";
	
	/**
	 * Six placeholders filled left to right: the five new column values, then the ID of the row to
	 * change as the last argument.
	 */
	public static String T_TOPIC_UPDATE_SQL = "update t_topic set user_id='%s', topic_type='%s', topic_id='%s', register_date='%s', active='%s' where ID='%s'";

	/********************************************************************
	 * [Message Table]
	 ********************************************************************/
	public static String MESSAGE_COUNT_SELECT_SQL = "select count(*) from t_message  message,   t_user_message usermessage where message.message_id = usermessage.message_id ";
			
	/**
	 * Already ends in a where clause that joins each user-message row to its message by
	 * message_id. Any extra filter appended to this or to the count query must therefore start
	 * with and. The first column is the t_user_message id that the update and delete below match
	 * on.
	 */
	public static String MESSAGE_DATA_SELECT_SQL = "select usermessage.id, usermessage.user_id, message.topic_type, message.topic_id, message.message_body, message.register_date, usermessage.message_state, usermessage.check_date from t_message  message, t_user_message  usermessage where message.message_id = usermessage.message_id ";

	public static String MESSAGE_INSERT_SQL = "insert into t_topic (USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE) values ('%s', '%s', '%s', '%s')";
		
	public static String MESSAGE_UPDATE_SQL = "update t_user_message set MESSAGE_STATE='%s' where ID='%s'";

	public static String MESSAGE_DELETE_SQL = "delete from t_user_message where ID='%s'";

	/********************************************************************
	 * [Mobile Table]
	 ********************************************************************/
	public static String T_MOBILE_COUNT_SELECT_SQL = "select count(*) from t_mobile";
			
	public static String T_MOBILE_DATA_SELECT_SQL = "select ID, USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE from t_mobile";
			
	public static String T_MOBILE_INSERT_SQL = "insert into t_mobile (USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE) values (?, ?, ?, ?, ?, ?)";
		
	/**
	 * Seven parameters: the six column values in insert order, then ID as parameter 7.
	 */
	public static String T_MOBILE_UPDATE_SQL = "update t_mobile set USER_ID=?, DEVICE_TOKEN=?, OS=?, OS_VERSION=?, REGISTER=?, ACTIVE=? where ID=?";
		
	public static String T_MOBILE_DELETE_SQL = "delete from t_mobile where ID=?";

	/********************************************************************
	 * [Notification Table]
	 ********************************************************************/
	public static String NOTIFICATION_COUNT_SELECT_SQL = "select count(*) from t_mobile mobile, t_notification notification where mobile.DEVICE_TOKEN = notification.DEVICE_TOKEN ";	

	/**
	 * Joins notifications to mobiles on DEVICE_TOKEN, so a notification whose token has no
	 * t_mobile row is left out of both this and the count query. Its twelve columns start with the
	 * notification id that the update and delete below match on.
	 */
	public static String NOTIFICATION_DATA_SELECT_SQL = "select notification.id, mobile.user_id, notification.topic_type, notification.topic_id, notification.message, notification.check_date, mobile.DEVICE_TOKEN, mobile.os, mobile.os_version, mobile.REGISTER, mobile.active, notification.result from t_mobile mobile, t_notification notification where mobile.DEVICE_TOKEN = notification.DEVICE_TOKEN ";
	
	public static String NOTIFICATION_UPDATE_SQL = "update t_notification set result='%s' where ID='%s'";

	public static String NOTIFICATION_DELETE_SQL = "delete from t_notification where ID='%s'";

	/*============================================
	 * [Common Error Message]
	 ============================================*/
	public static void errorMessageSend(Logger logger, String remoteAddrPort, String className, HttpServletResponse response, Connection dbCon, String Message)
	{
		// Builds a reply with ErrorCode -1, the same name and failure value as WebLogin's
		// constants, and the caller's Message as ErrorMsg; logger and className only shape the log
		// prefix.
		PlatformData platformData = new PlatformData();
		VariableList varList = platformData.getVariableList();								
		varList.add(Variable.createVariable( "ErrorCode",	"-1") );
		varList.add(Variable.createVariable( "ErrorMsg",	Message) );
		
		HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
		platformResponse.setData(platformData);
		logger.debug("[WebManager " + className + " "+remoteAddrPort+"] : platformResponse : " + platformData.saveXml());
		
		try
		{
			// A send failure is logged but does not stop the connection handling below.
			platformResponse.sendData();
		}
		catch (PlatformException e)
		{			
			logger.error("[WebManager " + className + " "+remoteAddrPort+"] : exception occured." + e);
		}
		
		// A null dbCon skips this step. Otherwise work already done on the connection is
		// committed, not rolled back, and the finally makes close run even when commit throws; an
		// SQLException from either is only logged.
		if(dbCon!=null)
		{
			try
			{
				try
				{
					dbCon.commit();
				}
				finally
				{
					dbCon.close();
				}
			}
			catch (SQLException e)
			{			
				logger.error("[WebManager " + className + " "+remoteAddrPort+"] : exception occured." + e);
			}
		}
	}
}
