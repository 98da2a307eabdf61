/*
 * Records the outcome of an APNs send batch. processResult passes every result to the injected
 * NotificationHistoryManager in one call, then marks each inactive device token in the set as
 * removed through the same manager. The manager must be set by its setter before processResult
 * runs, or the first manager call fails. The success and failure counters are created lazily on
 * first get and can be replaced through their setters.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.apns.type.StatusCode;
import com.talrifen.xpush.service.notification.type.ApnsResult;
import com.talrifen.xpush.service.notification.type.ApnsResultSet;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApnsResultProcessor {
	/**
	 * History result codes: "2" for success and "0" as the default; updateHistory writes the same
	 * values as literals.
	 */
	private static final String SUCCESS = "2";
	private static final String DEFAULT = "0";

	private NotificationHistoryManager notificationHistoryManager;
	private AtomicLong successCount;
	private AtomicLong failureCount;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Both arrays come from the result set; an empty inactive-token array leaves device info
	 * untouched, while the batch history update still runs first.
	 */
	public void processResult(ApnsResultSet resultSet) {
		ApnsResult[] apnsResultArray = resultSet.getAllApnsResult();

		getNotificationHistoryManager().updateHistory(apnsResultArray);

		for(ApnsResult result : apnsResultArray ){
		}

		String[] inactivesArray = resultSet.getAllInactiveDevicetoken();
		for(String inactiveToken : inactivesArray){
			updateDeviceInfo(inactiveToken);
			logger.debug("[APNs] : inactive device = [" +
					inactiveToken + "]");
		}
	}
	

	/**
	 * Maps one result to a history row: status int 0 gives result "2" with a null error code; any
	 * other status, e.g. 8, gives result "0" with the status code's string as the error code.
	 */
	private void updateHistory(ApnsResult result){
		String messageId  = result.getMessageId();
		String deviceId = result.getDevice();
		String resultValue = "0";
		StatusCode statusCode = result.getStatusCode();
		String errorCode = null;

		if(result.getStatusCode().intValue() == 0){
			resultValue = "2";
		}else{
			errorCode = statusCode.toString();
		};

		getNotificationHistoryManager().updateResult(messageId , deviceId , resultValue , errorCode);

	}
	
	
	/**
	 * Always passes true as the removal flag, so every token reaching here is recorded as removed.
	 */
	public void updateDeviceInfo(String inactiveToken){
		boolean isRemoved = true;
		getNotificationHistoryManager().updateDeviceInfo(inactiveToken , isRemoved);
	}
	
	public NotificationHistoryManager getNotificationHistoryManager() {
		return notificationHistoryManager;
	}

	public void setNotificationHistoryManager(NotificationHistoryManager notificationHistoryManager) {
		this.notificationHistoryManager = notificationHistoryManager;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * The counter is created on the first call only, so one installed through the setter
	 * beforehand is kept and returned instead.
	 */
	public AtomicLong getSuccessCount() {
		if(successCount == null){
			successCount = new AtomicLong();
		}
		return successCount;
	}

	public void setSuccessCount(AtomicLong successCount) {
		this.successCount = successCount;
	}

	public AtomicLong getFailureCount() {
		if(failureCount == null){
			failureCount = new AtomicLong();
		}
		return failureCount;
	}

	public void setFailureCount(AtomicLong failureCount) {
		this.failureCount = failureCount;
	}
}
