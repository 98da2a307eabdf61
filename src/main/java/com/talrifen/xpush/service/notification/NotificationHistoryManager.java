/*
 * Records notifications, delivery results and device state in a database through a QuerySet taken
 * from the repository service, and reads back unreceived-message counts and device details. Every
 * public data method follows one pattern: open a pooled connection, make a single QuerySet call on
 * it, log any exception instead of throwing it, and close the connection in finally. DBCPService
 * and RepositoryService must be set through their setters before use; otherwise their getters
 * throw NullPointerException, which the data methods catch and log. The isBadgeOnlyStateZero flag
 * is shared state passed into both unreceived-message lookups.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.apns.type.Result;
import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.notification.type.ApnsResult;
import com.talrifen.xpush.service.notification.type.GcmResult;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;
import com.talrifen.xpush.service.repository.RepositoryService;
import com.talrifen.xpush.service.repository.job.sql.QuerySet;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationHistoryManager {
	public static final String REGISTERED = "Y";
	public static final String NOT_REGISTERED = "N";
	
	public static final String RESULT_DEFAULT="0";
	public static final String RESULT_SUCCESS="2";
	
	private DBCPService dbcpService;
	private RepositoryService repositoryService = null;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Set through setIsBadgeOnlyStateZero and forwarded unchanged to the QuerySet
	 * unreceived-message queries; defaults to false.
	 */
	private boolean isBadgeOnlyStateZero;
	
	/**
	 * Writes a single notification for the topic; failures only reach the log, so callers cannot
	 * tell whether the record was stored.
	 */
	public void recordMessageToDb(Notification notification, Topic topic) {
		// DB Message ----
		Connection connection = null;
		try {
			connection = openDbConnection();
			takeQueryset().recordNotification(connection, notification, topic);
		} catch (SQLException e) {
			// Only the error code and cause are logged, not the stack trace; getCause() may be
			// null.
			logger.error(String.format("SQLException occured while record Notification[%s]. Error code:[%s]. cause:[%s]", notification, e.getErrorCode(), e.getCause()));
		} catch (Exception e) {
			logger.error(String.format("Exception [%s] occured while record Notification[%s].", e, notification));
		} finally {
			closeDbConnection(connection);
		}
	}
	
	/**
	 * Same as the two-argument form, but also hands insertBatchAtOnceCount to QuerySet, which
	 * decides how the batching is applied.
	 */
	public void recordMessageToDb(Notification notification, Topic topic, int insertBatchAtOnceCount) {
		// DB Message ----
		Connection connection = null;
		try {
			connection = openDbConnection();
			takeQueryset().recordNotification(connection, notification, topic, insertBatchAtOnceCount);
		} catch (SQLException e) {
			logger.error(String.format("SQLException occured while record Notification[%s]. Error code:[%s]. cause:[%s]", notification, e.getErrorCode(), e.getCause()));
		} catch (Exception e) {
			logger.error(String.format("Exception [%s] occured while record Notification[%s].", e, notification));
		} finally {
			closeDbConnection(connection);
		}
	}
	
	/**
	 * Variant for notifications carrying several apps with project IDs, with the same batch count
	 * and the same log-and-continue handling.
	 */
	public void recordMessageToDbMultiAppWithProjectID(NotificationMultiAppWithProjectID notification, Topic topic, int insertBatchAtOnceCount) {
		// DB Message ----
		Connection connection = null;
		try {
			connection = openDbConnection();
			takeQueryset().recordNotificationMultiAppWithProjectID(connection, notification, topic, insertBatchAtOnceCount);
		} catch (SQLException e) {
			logger.error(String.format("SQLException occured while record Notification[%s]. Error code:[%s]. cause:[%s]", notification, e.getErrorCode(), e.getCause()));
		} catch (Exception e) {
			logger.error(String.format("Exception [%s] occured while record Notification[%s].", e, notification));
		} finally {
			closeDbConnection(connection);
		}
	}	
	
	/**
	 * Stores a provider Result against the notification; on error the log names the result, not
	 * the notification.
	 */
	public void updateResult(Notification notification, Result result) {
		// DB Message ----
		Connection connection = null;
		try {
			connection = openDbConnection();
			takeQueryset().updateResult(connection, notification, result);
		} catch (SQLException e) {
			logger.error(String.format("SQLException occured while update Result[%s]. Error code:[%s]. cause:[%s]", result, e.getErrorCode(), e.getCause()));
		} catch (Exception e) {
			logger.error(String.format("Exception [%s] occured while update Result[%s].", e, result));
		} finally {
			closeDbConnection(connection);
		}
	}		
	
	/**
	 * Updates the result value for one message and device pair; resultValue is passed through as
	 * given, and the four-argument overload also stores an error code.
	 */
	public void updateResult(String messageId, String deviceId, String resultValue) {
		// DB Message ----
		Connection connection = null;
		try {
			connection = openDbConnection();
			takeQueryset().updateResult(connection, messageId, deviceId, resultValue);
		} catch (SQLException e) {
			logger.error(String.format("SQLException occured while update Result[%s]. Error code:[%s]. cause:[%s]", resultValue, e.getErrorCode(), e.getCause()));
		} catch (Exception e) {
			logger.error(String.format("Error [%s] occured while update Result[%s].", e, resultValue));
		} finally {
			closeDbConnection(connection);
		}
	}	
	
	public void updateResult(String messageId, String deviceId, String resultValue, String errorCode) {
		// DB Message ----
		Connection connection = null;
		try {
			connection = openDbConnection();
			takeQueryset().updateResult(connection, messageId, deviceId, resultValue, errorCode);
		} catch (SQLException e) {
			logger.error(String.format("SQLException occured while update Result[%s]. Error code:[%s]. cause:[%s]", resultValue, e.getErrorCode(), e.getCause()));
		} catch (Exception e) {
			logger.error(String.format("Error [%s] occured while update Result[%s].", e, resultValue));
		} finally {
			closeDbConnection(connection);
		}
	}
	
	/**
	 * Applies a whole array of APNs results in one call on one connection, handing QuerySet the
	 * current logger, which setLogger may replace.
	 */
	public void updateHistory(ApnsResult[] resultArray){		
		Connection connection = null;

		try {
			connection = openDbConnection();
			takeQueryset().updateHistory(connection,resultArray,
					this.logger);
		} catch (SQLException e) {
			logger.error(String.format("SQLException occured while update History. Error code:[%s]. cause:[%s]", e.getErrorCode(), e.getCause()));
		} catch (Exception e) {
			logger.error(String.format("Error [%s] occured while update History.", e));
		} finally {
			closeDbConnection(connection);
		}
	}
	
	/**
	 * GCM counterpart; all results are tied to the single messageID supplied by the caller.
	 */
	public void updateHistory(GcmResult[] resultArray, String messageID){		
		Connection connection = null;
		
		try {
			connection = openDbConnection();
			takeQueryset().updateHistory(connection,resultArray, messageID,
					this.logger);
		} catch (SQLException e) {
			logger.error(String.format("SQLException occured while update History. Error code:[%s]. cause:[%s]", e.getErrorCode(), e.getCause()));
		} catch (Exception e) {
			logger.error(String.format("Error [%s] occured while update History.", e));
		} finally {
			closeDbConnection(connection);
		}
	}

	/**
	 * The raw list goes to QuerySet as is, with batchAtOnceCount as the batch size; unlike the
	 * other updateHistory overloads, no logger is passed.
	 */
	public void updateHistory(ArrayList msgList, int batchAtOnceCount){
		Connection connection = null;
		try {
			connection = openDbConnection();
			takeQueryset().updateHistory(connection,msgList,batchAtOnceCount
			);
		} catch (SQLException e) {
			logger.error(String.format("SQLException occured while update History. Error code:[%s]. cause:[%s]", e.getErrorCode(), e.getCause()));
		} catch (Exception e) {
			logger.error(String.format("Error [%s] occured while update History.", e));
		} finally {
			closeDbConnection(connection);
		}
	}	

	/**
	 * Passes deviceId and isRemoved straight to QuerySet, which decides what changes in the
	 * database.
	 */
	public void updateDeviceInfo(String deviceId, boolean isRemoved) {
		// DB Message ----
		Connection connection = null;
		try {
			connection = openDbConnection();
			takeQueryset().updateDeviceInfo(connection, deviceId, isRemoved);
		} catch (SQLException e) {
			logger.error(String.format("SQLException occured while update Device info[%s]. Error code:[%s]. cause:[%s]", deviceId, e.getErrorCode(), e.getCause()));
		} catch (Exception e) {
			logger.error(String.format("Error [%s] occured while update Device info[%s].", e, deviceId));
		} finally {
			closeDbConnection(connection);
		}
	}
	
	public int findUnreceivedMessage(String deviceId) {
		// DB Message ----
		Connection connection = null;
		// Stays -1 when opening the connection or running the query throws, so callers can tell a
		// failed lookup from a real count of 0.
		int nUnreceived = -1;
		try {
			connection = openDbConnection();
			nUnreceived = takeQueryset().findUnreceivedMessage(connection, deviceId,isBadgeOnlyStateZero);
		} catch (SQLException e) {
			logger.error(String.format("SQLException occured while find unreceived message. Device:[%s], Error code:[%s]. cause:[%s]", deviceId, e.getErrorCode(), e.getCause()));
		} catch (Exception e) {
			logger.error(String.format("Error [%s] occured while find unreceived message. Device:[%s].", e, deviceId));
		} finally {
			try {
				// Closes inline with the same effect as closeDbConnection: a close failure is
				// printed, not logged.
				if(connection != null) connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return nUnreceived;
	}	
	
	/**
	 * Narrows the count to one bundle_id and projectID, returns -1 on any failure like
	 * findUnreceivedMessage, and passes the same badge flag.
	 */
	public int findUnreceivedMessageMultiAppWithProjectID(String deviceId, String bundle_id, String projectID) {
		// DB Message ----
		Connection connection = null;
		int nUnreceived = -1;
		try {
			connection = openDbConnection();
			nUnreceived = takeQueryset().findUnreceivedMessageMultiAppWithProjectID(connection, deviceId, bundle_id, projectID,isBadgeOnlyStateZero);
		} catch (SQLException e) {
			logger.error(String.format("SQLException occured while find unreceived message. Device:[%s], Error code:[%s]. cause:[%s]", deviceId, e.getErrorCode(), e.getCause()));
		} catch (Exception e) {
			logger.error(String.format("Error [%s] occured while find unreceived message. Device:[%s].", e, deviceId));
		} finally {
			try {
				if(connection != null) connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return nUnreceived;
	}	
			
	
	public Map<String, ArrayList> findDeviceInfo(ArrayList deviceInfoList) {
		// Left null if anything throws, so callers receive null rather than an empty map on
		// failure.
		Map<String, ArrayList> deviceMap = null;
		// DB Message ----
		Connection connection = null;
		try {
			connection = openDbConnection();
			deviceMap = takeQueryset().findDeviceInfo(connection, deviceInfoList);
		} catch (SQLException e) {
			logger.error(String.format("SQLException occured while find user.  Error code:[%s]. cause:[%s]", e.getErrorCode(), e.getCause()));
		} catch (Exception e) {
			logger.error(String.format("Error [%s] occured while find user.", e));
		} finally {
			try {
				if(connection != null) connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return deviceMap;
	}
	
	/**
	 * Same contract as findDeviceInfo, returning null on failure, but uses the project-ID query.
	 */
	public Map<String, ArrayList> findDeviceInfoWithProjectID(ArrayList deviceInfoList) {
		Map<String, ArrayList> deviceMap = null;
		// DB Message ----
		Connection connection = null;
		try {
			connection = openDbConnection();
			deviceMap = takeQueryset().findDeviceInfoWithProjectID(connection, deviceInfoList);
		} catch (SQLException e) {
			logger.error(String.format("SQLException occured while find user.  Error code:[%s]. cause:[%s]", e.getErrorCode(), e.getCause()));
		} catch (Exception e) {
			logger.error(String.format("Error [%s] occured while find user.", e));
		} finally {
			try {
				if(connection != null) connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return deviceMap;
	}	

	/**
	 * Rethrows whatever the pool raises, plus NullPointerException when no DBCPService is set, so
	 * each caller's catch blocks see it.
	 */
	public Connection openDbConnection() throws SQLException, Exception {
		return this.getDbcpService().getConnection();
	}

	/**
	 * Accepts null so finally blocks can call it even when opening the connection failed; close
	 * errors are printed to stderr.
	 */
	public void closeDbConnection(Connection connection) {
		try {
			if(connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each data method calls this after opening its connection, so a missing RepositoryService
	 * still leaves a connection that the finally block closes.
	 */
	public QuerySet takeQueryset() {
		return this.getRepositoryService().getQuerySet();
	}
	
	public DBCPService getDbcpService() {
		if(this.dbcpService == null){
			// Fails fast with the service name as the message rather than returning null.
			throw new NullPointerException("DbcpService");
		}
		return dbcpService;
	}
	
	public void setDbcpService(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}

	public Logger getLogger() {
		return logger;
	}


	/**
	 * Replacing the logger also changes the one handed to QuerySet by the ApnsResult and GcmResult
	 * updateHistory calls.
	 */
	public void setLogger(Logger logger) {
		this.logger = logger;
	}


	public RepositoryService getRepositoryService() {
		// Same fail-fast rule as getDbcpService.
		if(this.repositoryService == null){
			throw new NullPointerException("RepositoryService");
		}
		return repositoryService;
	}

	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}
	
	/**
	 * Affects only later calls, since each unreceived lookup reads the field at call time.
	 */
	public void setIsBadgeOnlyStateZero(boolean isBadgeOnlyStateZero){
		this.isBadgeOnlyStateZero = isBadgeOnlyStateZero;
	}
	
	public boolean getIsBadgeOnlyStateZero(){
		return this.isBadgeOnlyStateZero;
	}
}
