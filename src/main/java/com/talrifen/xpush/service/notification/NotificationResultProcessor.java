/*
 * Forwards a batch of messages and a client count to an injected NotificationHistoryManager.
 */
package com.talrifen.xpush.service.notification;

import java.util.ArrayList;

public class NotificationResultProcessor{
	
	/**
	 * Null until setNotificationHistoryManager is called; excuteQuery dereferences it without a
	 * check.
	 */
	private NotificationHistoryManager notificationHistoryManager;

	
	public void excuteQuery(ArrayList msgList, int occupiedClientCount)	{

	    notificationHistoryManager.updateHistory(msgList, occupiedClientCount);

	}
	
	public NotificationHistoryManager getNotificationHistoryManager() {
		return notificationHistoryManager;
	}

	public void setNotificationHistoryManager(NotificationHistoryManager notificationHistoryManager) {
		this.notificationHistoryManager = notificationHistoryManager;
	}

}
