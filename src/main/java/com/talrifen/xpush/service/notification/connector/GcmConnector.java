/*
 * Defines the contract for an FCM connector. Setters inject the API key, badge mode, logger,
 * history manager, per-project configuration, notifier service, provider thread pool and retry
 * count, and the send methods dispatch a notification. GcmHttpConnector implements it by
 * submitting tasks to the pool, and it returns null from both send methods.
 */
package com.talrifen.xpush.service.notification.connector;

import com.talrifen.xpush.service.notification.GcmNotifierService;
import com.talrifen.xpush.service.notification.InfoFcmWithProjectIDService;
import com.talrifen.xpush.service.notification.NotificationHistoryManager;
import com.talrifen.xpush.service.notification.type.GcmResultSet;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;

public interface GcmConnector {
	
	public GcmResultSet send(Notification notification);
	
	public String getApikey();
	public void setApikey(String apikey);
	
	public boolean getBadge();
	public void setBadge(boolean badge);
	
	public Logger getLogger();
	public void setLogger(Logger logger);
	
	public NotificationHistoryManager getNotificationHistoryManager();
	public void setNotificationHistoryManager(NotificationHistoryManager notificationHistoryManager);
	
	public GcmResultSet send(NotificationMultiAppWithProjectID notification);
	
	/**
	 * Configuration entries that the multi-app send matches by project ID and sender ID before
	 * dispatching.
	 */
	public void setInfoFcmService(InfoFcmWithProjectIDService[] infoFcmService);
	
	public void setGcmNotifierService(GcmNotifierService gcmService);
	
	/* Provider 에서 사용할 ThreadPool 을 전달 */
	public void setFcmProviderThreadPool(ThreadPoolExecutor executor);
	
	/* 메시지 재전송 횟수 */
	public int getRetry();
	public void setRetry(int retries);
}
