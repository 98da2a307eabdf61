/*
 * Defines the contract for an APNS connector. Setters inject the keystore, password, production
 * flag, badge and sound settings, history manager, logger, gateway-address service, provider
 * thread pool and retry count. The two send methods deliver a notification and return an
 * ApnsResultSet. JavapnsConnector implements it and sends synchronously.
 */
package com.talrifen.xpush.service.notification.connector;

import com.talrifen.xpush.service.notification.ApnsNotifierService;
import com.talrifen.xpush.service.notification.NotificationHistoryManager;
import com.talrifen.xpush.service.notification.type.ApnsResultSet;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;

import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;

public interface ApnsConnector {
	
	public ApnsResultSet send(Notification notification);
	/**
	 * Variant for notifications that carry a project ID and per-device entries; JavapnsConnector
	 * returns null for it without sending.
	 */
	public ApnsResultSet send(NotificationMultiAppWithProjectID notification);
	
	public Object getKeystore();
	public void setKeystore(Object keystore);
	public String getPassword();
	public void setPassword(String password);
	public String getKeystoreType();
	public void setKeystoreType(String keystoreType);
	
	public NotificationHistoryManager getNotificationHistoryManager();
	public void setNotificationHistoryManager(NotificationHistoryManager notificationHistoryManager);
	/**
	 * In JavapnsConnector this flag chooses the production or sandbox gateway and feedback hosts
	 * on every call.
	 */
	public boolean getProduction();
	public void setProduction(boolean production);
	public boolean getBadge();
	public void setBadge(boolean badge);
	public String getSound();
	public void setSound(String sound);
	
	public Logger getLogger();
	public void setLogger(Logger logger);
	
	public void setInfoApnsService(HashMap ProjectApp);
	public void setFeedbackService(boolean feed);
	public void setApnsNotifierService(ApnsNotifierService apnsService);
	
	/* Provider 에서 사용할 ThreadPool 을 전달 */
	public void setApnsProviderThreadPool(ThreadPoolExecutor executor);
	
	
	/* 메시지 재전송 횟수 */
	public int getRetry();
	public void setRetry(int retries);
	
}
