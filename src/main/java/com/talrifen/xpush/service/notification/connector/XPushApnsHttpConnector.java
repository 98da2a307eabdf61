/*
 * Fans APNs sends out to a thread pool. Each send method builds one ApnsHttpProviderProcess per
 * target device and gives it this connector, the notifier service, the history manager and the
 * retry count. It submits the job to the executor and returns null without waiting for it. The
 * single-app path passes no per-app settings. The multi-app path builds an InfoApnsService for
 * each device from the project map set through setInfoApnsService. The pool must be set before any
 * send, and the project map before any multi-app send.
 */
package com.talrifen.xpush.service.notification.connector;

import com.talrifen.xpush.service.notification.ApnsNotifierService;
import com.talrifen.xpush.service.notification.InfoApnsService;
import com.talrifen.xpush.service.notification.InfoApnsWithProjectIDService;
import com.talrifen.xpush.service.notification.NotificationHistoryManager;
import com.talrifen.xpush.service.notification.job.ApnsHttpProviderProcess;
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

public class XPushApnsHttpConnector implements ApnsConnector {

	private Object keystore;
	private String password;
	private String keystoreType;
	private NotificationHistoryManager notificationHistoryManager;
	private boolean production;
	private boolean badge;
	private String sound = "default";
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Keyed by project ID; each value's getAppInfo() maps a bundle ID to a comma-separated
	 * settings string. It stays null until setInfoApnsService is called, so a multi-app send
	 * before that throws NullPointerException at the containsKey check.
	 */
	private HashMap<String, InfoApnsWithProjectIDService> infoApnsServiceMap = null;  // APNs 설정 파일에 대한 정보 
	
	private ApnsNotifierService apnsNotifierService;
	private ThreadPoolExecutor executor;
	/**
	 * Starts at 0 and is copied into each job at the moment the job is queued.
	 */
	private int retries = 0;
	
	@Override
	public ApnsResultSet send(Notification notification) {
		return this.sendEachPayload(notification);	
	}
	
	// 디바이스마다 ApnsHttpProviderProcess 작업을 스레드풀에 등록
	public ApnsResultSet sendEachPayload(Notification notification) {
		
		String[] devices = notification.getDeviceIDs();

		for(String device : devices){
			// With no pool set, every device is skipped silently and nothing is sent, yet the
			// method still returns null as it does on success.
			if(executor!=null){
				ApnsHttpProviderProcess apnsProviderProcessor = new ApnsHttpProviderProcess();
				// Every job holds a reference to this same connector, so all pooled jobs share one
				// connector instance.
				apnsProviderProcessor.setConnector(this);
				// Passes the current device along with the whole device array, and a null bundle
				// ID, unlike the multi-app path.
				apnsProviderProcessor.setPayloadData(notification, device, devices, null);
				// Null in place of an InfoApnsService, so this path supplies no per-app keystore
				// settings.
				apnsProviderProcessor.setResource(this.apnsNotifierService, this.notificationHistoryManager, null);
				apnsProviderProcessor.setLogger(this.logger);
				apnsProviderProcessor.setRetry(retries);

				executor.execute(apnsProviderProcessor);
			}
		}
		// Always null; jobs run asynchronously, so no ApnsResultSet is available here.
		return null;
	}
	
	// MultiApp send method
	@Override
	public ApnsResultSet send(NotificationMultiAppWithProjectID notificationMultiAppWithProjectID){
		return this.sendEachPayloadWithProjectID(notificationMultiAppWithProjectID);
	}
 
	// MultiApp sendEachPayLoadWithProjectID method()
	public ApnsResultSet sendEachPayloadWithProjectID(NotificationMultiAppWithProjectID notificationMultiAppWithProjectID) {
		
		// Keys are device tokens. Each value list must hold the project ID at index 0 and the
		// bundle ID at index 1, or get(1) throws IndexOutOfBoundsException.
		Map<String, List<String>> devices = notificationMultiAppWithProjectID.getDeviceIDs(); // Multi Application에서만 사용
        hashMapPrint(devices, "devices()");

		for(Iterator<String> iter = devices.keySet().iterator(); iter.hasNext();) {
			String deviceId   = iter.next();
			String projectId  = devices.get(deviceId).get(0);
			String bundleId   = devices.get(deviceId).get(1);
			
			// infoApnsServiceMap 객체 내의  InfoApnsWithProjectIDService projectId key가 설정 xml에 있는지 확인 
			if (infoApnsServiceMap.containsKey(projectId)) {
				InfoApnsWithProjectIDService service = infoApnsServiceMap.get(projectId);
				// projectId에 해당하는 bundelId Key값이 infoApnsServiceMap 객체내에 있는지 확인
				if(service.getAppInfo().containsKey(bundleId)) {
					// bundleID에 해당하는 key값이 있을 경우 
					StringTokenizer  tokenizer = new StringTokenizer((String) service.getAppInfo().get(bundleId),",");
					InfoApnsService infoApnsService = new InfoApnsService();
					infoApnsService.setCFBundleURLName(bundleId);
					infoApnsService.setKeystorePath(tokenizer.nextToken());
					infoApnsService.setKeystorePassword(tokenizer.nextToken());
					infoApnsService.setKeystoreType(tokenizer.nextToken());
					// Only the exact token "true" turns production on. Tokens are not trimmed, so
					// "a,b,c, true" gives false.
					infoApnsService.setProduction(tokenizer.nextToken().equals("true") ? true: false);

					ApnsHttpProviderProcess apnsHttpProviderProcess = new ApnsHttpProviderProcess();
					apnsHttpProviderProcess.setConnector(this);
					apnsHttpProviderProcess.setRetry(retries);
					apnsHttpProviderProcess.setResource(this.apnsNotifierService, this.notificationHistoryManager, infoApnsService);
					apnsHttpProviderProcess.setPayloadData(notificationMultiAppWithProjectID, deviceId, null, bundleId);
					apnsHttpProviderProcess.setLogger(logger);
					// Unlike the single-app path, there is no null check here, so an unset pool
					// throws NullPointerException.
					executor.execute(apnsHttpProviderProcess);

					logger.debug(infoApnsService.toString());
				} else {
					logger.debug(String.format("[APNs] : [%s] invalid matching bundleID=%s in config.xml", deviceId, bundleId));
				}
			} else {
				logger.debug(String.format("[APNs] : [%s] Not Found projectID=%s in config.xml", deviceId, projectId));
			}
			
		}
		return null;
	}
	
	/**
	 * Logs every device entry in one debug message; the whole string is built by concatenation
	 * even when debug logging is off.
	 */
	public void hashMapPrint (Map<String, List<String>> map, String functionName) {
		String logMessage = "[APNs]: " + functionName + " : hashMapPrint()\n";
		
		Set deviceTokens = map.keySet();
		Iterator<String> iterator = deviceTokens.iterator();
		while(iterator.hasNext()){
			String device_token = iterator.next();
			logMessage += "\tdevice_token:" + device_token + ", info:" + map.get(device_token) + "\n";
		}
		
		logger.debug(logMessage);
	}

	@Override
	public Object getKeystore() {
		return this.keystore;
	}

	@Override
	public void setKeystore(Object keystore) {
		this.keystore = keystore;
	}

	@Override
	public String getPassword() {
		return this.password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getKeystoreType() {
		return this.keystoreType;
	}

	@Override
	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}
	
	@Override
	public NotificationHistoryManager getNotificationHistoryManager() {
		return this.notificationHistoryManager;
	}

	@Override
	public void setNotificationHistoryManager(NotificationHistoryManager notificationHistoryManager) {
		this.notificationHistoryManager = notificationHistoryManager;
	}

	@Override
	public boolean getProduction() {
		return this.production;
	}

	@Override
	public void setProduction(boolean production) {
		this.production = production;
	}

	@Override
	public boolean getBadge() {
		return this.badge;
	}

	@Override
	public void setBadge(boolean badge) {
		this.badge = badge;
	}

	@Override
	public String getSound() {
		return this.sound;
	}

	@Override
	public void setSound(String sound) {
		this.sound = sound;
	}

	@Override
	public Logger getLogger() {
		return this.logger;
	}
	
	@Override
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	@Override
	public void setInfoApnsService(HashMap projectAppInformation) {
		// Stored as a raw HashMap without checks. A value that is not an
		// InfoApnsWithProjectIDService fails with ClassCastException only when a multi-app send
		// reads it.
		this.infoApnsServiceMap = projectAppInformation;
	}
	
	public HashMap getInfoApnsService(){
		return this.infoApnsServiceMap;
	}

	@Override
	public void setFeedbackService(boolean feedbackService) {
		// feedback 기능은 사용하지 않음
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
        return this.retries;
    }
    
    @Override
    public void setRetry(int retries) {
        this.retries = retries;
    }
    
    public Proxy getProxy() {
		return proxy;
	}
    
    public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
    
    private Proxy proxy;
}
