/*
 * Turns a notification into one ApnsHttp2ProviderProcess task per device token, queues each task
 * on a thread pool and returns without waiting for any of them. In the single-app path every task
 * gets the same notifier service, history manager, logger and retry count. In the multi-app path
 * each token is first resolved through its project ID and bundle name in the map given to
 * setInfoApnsService, and gets its own keystore settings. The pool, the map and the services all
 * arrive through setters, so they must be set before either send method is called.
 */
package com.talrifen.xpush.service.notification.connector;

import com.talrifen.xpush.service.notification.ApnsNotifierService;
import com.talrifen.xpush.service.notification.InfoApnsService;
import com.talrifen.xpush.service.notification.InfoApnsWithProjectIDService;
import com.talrifen.xpush.service.notification.NotificationHistoryManager;
import com.talrifen.xpush.service.notification.job.ApnsHttp2ProviderProcess;
import com.talrifen.xpush.service.notification.type.ApnsResultSet;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;

import java.net.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XPushApnsConnector implements ApnsConnector, ProxyConnector
{

	private Object keystore;
	private String password;

	private String keystoreType;
	private NotificationHistoryManager notificationHistoryManager;
	
	private boolean production;
	private boolean badge;
	private String sound = "default";
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());	

	/**
	 * Keyed by project ID. It stays null until setInfoApnsService is called, and the project-ID
	 * send path reads it on its first token.
	 */
	private HashMap<String,InfoApnsWithProjectIDService> infoApnsServiceMap = null;
	
	private ApnsNotifierService apnsNotifierService;	
	private ThreadPoolExecutor executor;
	/**
	 * Each task gets a copy of this value when it is built, so a later setRetry only changes tasks
	 * queued after it. It starts at 0.
	 */
	private int retries = 0;

	private Proxy proxy;

	@Override
	public ApnsResultSet send(Notification n) {
		return sendEachPayload(n);
	}
	
	/**
	 * Queues one task per array entry, so three tokens give three tasks, each holding its own
	 * token and the whole array. With a null executor the loop builds nothing and the notification
	 * is dropped without a log; an empty array queues nothing.
	 */
	public ApnsResultSet sendEachPayload(Notification n) {	
		String[] devices = n.getDeviceIDs();
		
		for(String token : devices) {
			if(executor != null) {
				ApnsHttp2ProviderProcess apnsProviderProcess = new ApnsHttp2ProviderProcess();
				apnsProviderProcess.setConnector(this);
				apnsProviderProcess.setPayloadData(n,token,devices,null);
				apnsProviderProcess.setResource(apnsNotifierService,notificationHistoryManager,null);
				apnsProviderProcess.setLogger(logger);
				apnsProviderProcess.setRetry(retries);
				// Every setter runs before execute because the pool may start the task at once on
				// another thread. execute also makes these writes visible to that thread.
				executor.execute(apnsProviderProcess);
			}
		}
		// Always null; delivery results stay with the queued tasks.
		return null;
	}	
	
	@Override
	public ApnsResultSet send(NotificationMultiAppWithProjectID n)  {
		
		return sendEachPayloadWithProjectID(n);
	}
	
	/**
	 * Each map value is a list holding the project ID at index 0 and the bundle URL name at index
	 * 1. A list shorter than two throws IndexOutOfBoundsException, which ends the loop for all
	 * remaining tokens. The executor must already be set.
	 */
	public ApnsResultSet sendEachPayloadWithProjectID(NotificationMultiAppWithProjectID n)  {
		Map<String,List<String>> devices = n.getDeviceIDs();
		Iterator<String> iter = devices.keySet().iterator();
		while(iter.hasNext()){
			String device_token = iter.next();
			String projectID = devices.get(device_token).get(0);
			String bundleURLName = devices.get(device_token).get(1);		
	        if(infoApnsServiceMap.containsKey(projectID)) {	/** Validate projectID */
	        	InfoApnsWithProjectIDService info = infoApnsServiceMap.get(projectID);
	        	if(info.getAppInfo().containsKey(bundleURLName)) { /** Validate bundleURLName */
	        		// The entry is read as keystore path, password, type and production flag, in
	        		// that order. For example, "app.p12,pw,PKCS12,true" gives type PKCS12 and
	        		// production true. With fewer than four tokens nextToken throws
	        		// NoSuchElementException, and any extra tokens are ignored.
	        		StringTokenizer app = new StringTokenizer((String) info.getAppInfo().get(bundleURLName), ",");
	        		
	        		InfoApnsService infoApns = new InfoApnsService();
	        		infoApns.setCFBundleURLName(bundleURLName);
	        		infoApns.setKeystorePath(app.nextToken());
	        		infoApns.setKeystorePassword(app.nextToken());
	        		infoApns.setKeystoreType(app.nextToken());
	        		// Only the exact lowercase "true" turns production on; "TRUE" gives false.
	        		infoApns.setProduction(app.nextToken().equals("true") ? true:false );
	            	
	        		ApnsHttp2ProviderProcess apnsProviderProcess = new ApnsHttp2ProviderProcess();
	        		apnsProviderProcess.setConnector(this);
	        		apnsProviderProcess.setRetry(retries);
	        		apnsProviderProcess.setResource(apnsNotifierService,notificationHistoryManager,infoApns);
	        		apnsProviderProcess.setPayloadData(n,device_token,null,bundleURLName);
	        		apnsProviderProcess.setLogger(logger);
	        		executor.execute(apnsProviderProcess);
	        		
	        		logger.debug(infoApns.toString());
	        	}else {
		        	logger.error(String.format("[APNs] : [%s] invalid matching bundleID=%s in config.xml",device_token,bundleURLName));
	        	}	            	
	        } else {
		        logger.error(String.format("[APNs] : [%s] Not Found projectID=%s in config.xml",device_token,projectID));
	        }
		}
		
		return null;
	}

	
	/**
	 * Builds a single debug message with one line per key. For example, key a mapped to [p1, app]
	 * adds "\tdevice_token:a, info:[p1, app]". The string is built even when debug logging is off.
	 */
	public void hashMapPrint(Map<String,List<String>> m, String strFunctionName) {
		String tracer = "[APNs]: " + strFunctionName + " : hashMapPrint()\n";
		Set deviceTokens = m.keySet();
		Iterator iterator = deviceTokens.iterator();
		while(iterator.hasNext())
		{
			String device_token = (String)iterator.next();
			tracer += "\t" + "device_token:" + device_token + ", " + "info:" + m.get(device_token) + "\n";
		}
		logger.debug(tracer);
	}
	
	/* ********************************************************
	 *  Setter Getter
	 */
	public Object getKeystore() {
		return keystore;
	}
	public void setKeystore(Object keystore) {
		this.keystore = keystore;
	}

	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getKeystoreType() {
		return keystoreType;
	}
	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}
	
	public NotificationHistoryManager getNotificationHistoryManager() {
		return notificationHistoryManager;
	}
	public void setNotificationHistoryManager(NotificationHistoryManager notificationHistoryManager) {
		this.notificationHistoryManager = notificationHistoryManager;
	}

	
	
	public boolean getProduction() {
		return production;
	}
	public void setProduction(boolean production) {
		this.production = production;
	}

	public boolean getBadge() {
		return badge;
	}
	public void setBadge(boolean badge) {
		this.badge = badge;
	}

	public String getSound() {
		return sound;
	}
	public void setSound(String sound) {
		this.sound = sound;
	}

	public Logger getLogger() {
		return logger;
	}
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void setInfoApnsService(HashMap infoApnsService) {
		this.infoApnsServiceMap = infoApnsService;
	}

	public HashMap getInfoApnsService() {
		return this.infoApnsServiceMap;
	}

	@Override
	public void setFeedbackService(boolean bool) {
	}

	@Override
	public void setApnsNotifierService(ApnsNotifierService apnsNotifierService) {
		this.apnsNotifierService = apnsNotifierService;		
	}

	@Override
	public void setApnsProviderThreadPool(ThreadPoolExecutor executor) {
		this.executor = executor;
	}
	@Override
	public int getRetry() {
		return retries;
	}
	@Override	
	public void setRetry(int retry) {
		this.retries = retry;
	}
	
	@Override
	public Proxy getProxy() {
		return proxy;
	}

	@Override
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
}
