/*
 * Records the outcome of an FCM send batch under one message ID. processResult first writes every
 * result to the injected NotificationHistoryManager, then adds the registration id of each result
 * carrying an updated id to the set's inactive list. Finally it marks every inactive id as
 * removed. The manager must be set before use, and the counters are created lazily on first get.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.service.notification.constants.GcmErrorCode;
import com.talrifen.xpush.service.notification.type.GcmResult;
import com.talrifen.xpush.service.notification.type.GcmResultSet;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcmResultProcessor {
	private static final String SUCCESS = "2";
	private static final String DEFAULT = "0";

	private NotificationHistoryManager notificationHistoryManager;
	private AtomicLong successCount;
	private AtomicLong failureCount;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * The canonical-id loop must run before getAllInactiveRegistraionIds is read, or those ids
	 * would not be marked removed: results A (updated to A2) and B make A inactive and removed,
	 * while B is left as is.
	 */
	public void processResult(GcmResultSet resultSet) {
		GcmResult[] gcmResultArray = resultSet.getAllGcmResult();
		String messageID = resultSet.getMessageID();
		
		getNotificationHistoryManager().updateHistory(gcmResultArray, messageID);

		// a result with an updated (canonical) id marks the old id as inactive
		for(GcmResult result : gcmResultArray ){
			if(result.getUpdatedRegistraionId() != null){
				logger.trace(String.format("[FCM] Response : canonicalID = [%s]",result.getRegistraionId()));
				resultSet.addInactiveRegistraionIds(result.getRegistraionId());
			}
		}

		String[] inactivesArray = resultSet.getAllInactiveRegistraionIds();
		for(String inactiveId : inactivesArray){
			updateDeviceInfo(inactiveId);
		}
	}
	

	/**
	 * A null error code records "2" with no error; any error code records "0" with the code's
	 * string, all under the batch's message ID.
	 */
	private void updateHistory(GcmResult result, String messageID){
		String deviceId = result.getRegistraionId();
		String resultValue = "0";
		GcmErrorCode gcmErrorCode = result.getErrorCode();
		String errorCode = null;
		
		if(result.getErrorCode() == null){
			resultValue = "2";
		}else{
			errorCode = gcmErrorCode.toString();
		};

		getNotificationHistoryManager().updateResult(messageID, deviceId, resultValue, errorCode);

	}
	
	
	/**
	 * Always flags the id as removed; it is called for both server-reported inactive ids and ids
	 * superseded by a canonical one.
	 */
	public void updateDeviceInfo(String inactiveId){
		boolean isRemoved = true;
		getNotificationHistoryManager().updateDeviceInfo(inactiveId, isRemoved);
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
	 * Created on first call only; a counter installed through the setter earlier is returned
	 * unchanged.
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
