/*
 * Dispatches FCM pushes asynchronously. Each send call builds one or more FcmProviderProcess tasks
 * and hands them this connector, the GcmNotifierService, the history manager and, for multi-app
 * sends, the matching InfoFcmWithProjectIDService; it then submits them to the shared
 * ThreadPoolExecutor. The badge flag decides the fan-out: with badge each device gets its own
 * task, without it one task carries a whole device array. Multi-app sends first match the
 * notification's project ID against the configured entries and filter devices by project and
 * sender ID. Send methods return null because any results arise inside the tasks.
 */
package com.talrifen.xpush.service.notification.connector;

import com.talrifen.xpush.gcm.Sender;
import com.talrifen.xpush.service.notification.GcmNotifierService;
import com.talrifen.xpush.service.notification.InfoFcmWithProjectIDService;
import com.talrifen.xpush.service.notification.NotificationHistoryManager;
import com.talrifen.xpush.service.notification.constants.Constants;
import com.talrifen.xpush.service.notification.job.FcmProviderProcess;
import com.talrifen.xpush.service.notification.type.GcmResultSet;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcmHttpConnector implements GcmConnector, ProxyConnector {
	
	/**
	 * Cached by getSender(), which reads apikey and proxy only when it builds the sender, so later
	 * setApikey or setProxy calls do not reach an already built sender.
	 */
	private Sender sender;
	private String apikey;
	/**
	 * Stored as given; getRetries replaces a negative value with Constants.DEFAULT_RETRIES, while
	 * getRetry returns it unchanged.
	 */
	private int retries;
	private boolean badge;
	
	private Proxy proxy;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	private NotificationHistoryManager notificationHistoryManager;
	
	/**
	 * Set through setFcmProviderThreadPool; every dispatch path calls execute on it, so it must be
	 * set before the first send.
	 */
	private ThreadPoolExecutor executor; 
	
	private GcmNotifierService gcmNotifierService;
	/**
	 * Scanned in array order by project ID in both multi-app paths, so it must be set before those
	 * run.
	 */
	private InfoFcmWithProjectIDService[] infoFcmService = null;

	
	public GcmHttpConnector() {
	}
	
	@Override
	public GcmResultSet send(Notification notification) {
		String[] devices = notification.getDeviceIDs();
		
		// Badge mode submits one task per device, passing the device in the single-device slot and
		// null for the array; three devices give three tasks.
		if (badge) {
			logger.debug(String.format("[FCM] : Convert to Payload With Badge" ));
			
			for(String device: devices) {
		        /* 스레드풀에서 비동기로 처리 */
		        
		        FcmProviderProcess fcmProviderProcess = new FcmProviderProcess();
		        fcmProviderProcess.setConnector(this);
		        fcmProviderProcess.setPayloadData(notification, device, null, null);
		        fcmProviderProcess.setResource(this.gcmNotifierService, this.notificationHistoryManager, null );
		        fcmProviderProcess.setLogger(this.logger);
		        executor.execute(fcmProviderProcess);
			}	
			//여기서는 결과가 없기때문에 리턴값이 없음
			return null;
			
		} else {
			logger.debug(String.format("[FCM] : Convert to Payload With No Badge" ));
			
	        /* 스레드풀에서 비동기로 처리 */ 
			FcmProviderProcess fcmProviderProcess = new FcmProviderProcess();
		    fcmProviderProcess.setConnector(this);
		    // Without badge the whole array goes in the array slot, so N devices cost a single
		    // submission.
		    fcmProviderProcess.setPayloadData(notification, null, devices, null);
		    fcmProviderProcess.setResource(this.gcmNotifierService, this.notificationHistoryManager, null );
		    fcmProviderProcess.setLogger(this.logger);
		    executor.execute(fcmProviderProcess);
		    
		    //여기서는 결과가 없기때문에 리턴값이 없음
		    return null;
		}
	}
	
	@Override
	public GcmResultSet send(NotificationMultiAppWithProjectID notification) {	
		// Each map entry maps a device ID to an ArrayList whose element 0 is the project ID and
		// element 1 the sender ID.
		Map devices = notification.getDeviceIDs();
		
		if (!badge) {
			logger.debug(String.format("[FCM] : Convert to Payload With No Badge" ));
			
			String projectID = null;
			String sendID = null;
			int i = 0;
			
			InfoFcmWithProjectIDService ifcmService = null;
			
			// The first entry whose project ID equals the notification's wins; projectID, sendID
			// and ifcmService are assigned together, so they are either all null or all non-null.
			for (i = 0; i < this.infoFcmService.length; i++) {
				String mprojectID = this.infoFcmService[i].getProjectID();
				if (mprojectID.equals(notification.getProjectID())) {
					projectID = this.infoFcmService[i].getProjectID();
					sendID = this.infoFcmService[i].getSendID(); 
					ifcmService = this.infoFcmService[i];
					break;
				}
			}
			
	        List<String> deviceAry = new ArrayList<String>();
			
			Set<String> key = devices.keySet();
			
			for (Iterator<String> iter = key.iterator(); iter.hasNext();) {
				String deviceID = iter.next();
				
				ArrayList list = (ArrayList) devices.get(deviceID);
				String mprojectID = (String) list.get(0);
				String msendID = (String) list.get(1);
				
				// Example: a config entry p1/s1 with devices {d1:[p1,s1], d2:[p1,s2]} leaves
				// deviceAry = [d1]; processWithNoBadge then warns about one mismatch and sends to
				// d1 only.
				if (mprojectID.equals(projectID)  && msendID.equals(sendID)) {
					deviceAry.add(deviceID);
				}				
			}
			
			processWithNoBadge(notification, projectID, deviceAry, ifcmService);
		} else {
			logger.debug(String.format("[FCM] : Convert to Payload With Badge" ));
			
			Set<String> key = devices.keySet();
			
			// In badge mode each device is checked and dispatched on its own, using the project
			// and sender ID stored with that device.
			for (Iterator<String> iter = key.iterator(); iter.hasNext();) {
				String deviceID = iter.next();
				
				ArrayList list = (ArrayList) devices.get(deviceID);
				String projectID = (String) list.get(0);
				String sendID = (String) list.get(1);
				
				processWithBadge(notification, projectID, deviceID, sendID);									
			}
		}
			
		return null;
	}
	
	/**
	 * Looks up the configured entry for the notification's project ID and submits a single-device
	 * task only when this device's sender ID matches that entry.
	 */
	public void processWithBadge(NotificationMultiAppWithProjectID notification, String projectID, String deviceID, String sendID) {
		String mprojectID = null;
		String msendID = null;
		int i = 0;
		
		InfoFcmWithProjectIDService ifcmService = null;
		
		for (i = 0; i < this.infoFcmService.length; i++) {
			String curprojectID = this.infoFcmService[i].getProjectID();
			// The lookup key is notification.getProjectID(); the projectID argument only appears
			// in the warning below.
			if (curprojectID.equals(notification.getProjectID())) {
				/* ProjectID 가 존재한다면 SenderID가 일치하는지 확인한다. */
				mprojectID = this.infoFcmService[i].getProjectID();
				
				String curSendID = this.infoFcmService[i].getSendID();								
				if (sendID.equals(curSendID)) {
					msendID = sendID; /* 기존의 전달된 Sender ID 값을 그대로 사용하여 처리한다.*/
					ifcmService = this.infoFcmService[i];
				}
				
				// The loop stops at the first project match even when the sender ID differs, so
				// only that entry is compared and a mismatch leaves msendID null.
				break;
			}
		}
		
		// Neither failure throws: the device is logged and skipped, and the caller's loop goes on
		// with the remaining devices.
		if (mprojectID == null) {
			logger.warn(String.format("[FCM] : Not Found projectID=[%s] in config.xml deviceID=[%s]", projectID, deviceID));						
		} else if (msendID == null) {
			logger.warn(String.format("[FCM] : [%s] invalid matching SenderID=%s in config.xml", deviceID, sendID));			
		} else {
			FcmProviderProcess fcmProviderProcess = new FcmProviderProcess();
	        fcmProviderProcess.setConnector(this);
	        fcmProviderProcess.setPayloadData(notification, deviceID, null, sendID);
	        fcmProviderProcess.setResource(this.gcmNotifierService, this.notificationHistoryManager, ifcmService );
	        fcmProviderProcess.setLogger(this.logger);
	        executor.execute(fcmProviderProcess);
		}
	}
	
	/**
	 * Submits one task for all matched devices, or logs and sends nothing when the project is
	 * unknown or no device matched.
	 */
	public void processWithNoBadge(NotificationMultiAppWithProjectID notification, String projectID, List<String> msgDeviceID, InfoFcmWithProjectIDService ifcmService) {			
		if (projectID == null) {
			logger.warn(String.format("[FCM] : Not Found projectID=%s in config.xml", notification.getProjectID()));									
		} else if (msgDeviceID.size() == 0) {
			// ifcmService is non-null here because send finds it together with projectID, which
			// was just checked.
			logger.warn(String.format("[FCM] : invalid matching SenderID =%s in config.xml", ifcmService.getSendID()));
		} else {
			// Partial matches still send; the warning reports how many map entries were dropped,
			// e.g. 5 devices with 3 matched logs 2.
			if (msgDeviceID.size() != notification.getDeviceIDs().size()) {
				logger.warn(String.format("[FCM] : invalid matching SenderID Count=%d", notification.getDeviceIDs().size() - msgDeviceID.size()));				
			}
			
			String[] deviceIDs = new String[msgDeviceID.size()];
			msgDeviceID.toArray(deviceIDs);
			
			FcmProviderProcess fcmProviderProcess = new FcmProviderProcess();
	        fcmProviderProcess.setConnector(this);
	        fcmProviderProcess.setPayloadData(notification, null, deviceIDs, null);
	        fcmProviderProcess.setResource(this.gcmNotifierService, this.notificationHistoryManager, ifcmService );
	        fcmProviderProcess.setLogger(this.logger);
	        executor.execute(fcmProviderProcess);
		}
	}		
	
	public String getApikey() {
		return apikey;
	}
	/**
	 * Sets the API key used to create the sender.
	 * 
	 * @param apikey API key
	 */
	public void setApikey(String apikey) {
		this.apikey = apikey;
	}
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	/**
	 * Builds the sender on first use and caches it; gcmNotifierService must already be set because
	 * its FCM URL is read at creation.
	 */
	public Sender getSender() {
		
		if (sender == null) {
			sender =  new Sender(getApikey());
			sender.setProxy(getProxy());
			sender.setUrl(gcmNotifierService.getFcmUrl());
		}
		return sender;
	}
	
	/**
	 * Always builds a new Sender for the given key and stores it in the shared field, so a later
	 * getSender() returns this one instead of building from apikey.
	 */
	public Sender getSender(String apikey) {
		sender = null;
		
		if (sender == null) {
			sender =  new Sender(apikey);
			sender.setProxy(getProxy());
			sender.setUrl(gcmNotifierService.getFcmUrl());
		}
		return sender;
	}
	
	public void setSender(Sender sender) {
		this.sender = sender;
	}
	
	public int getRetries() {
		// The default is written back into the field, so the fallback is applied once and getRetry
		// also sees it afterwards.
		if (retries < 0) {
			retries = Constants.DEFAULT_RETRIES;
		}
		return retries;
	}
	
	/**
	 * Sets the retry attempts to send a message.
	 */
	public void setRetries(int retries) {
		this.retries = retries;
	}
	

	@Override
	public boolean getBadge() {
		return badge;
	}


	@Override
	public void setBadge(boolean badge) {
		this.badge = badge;
	}


	@Override
	public NotificationHistoryManager getNotificationHistoryManager() {
		return notificationHistoryManager;
	}


	@Override
	public void setNotificationHistoryManager(NotificationHistoryManager notificationHistoryManager) {
		this.notificationHistoryManager = notificationHistoryManager;
	}

	@Override
	public Proxy getProxy() {
		return this.proxy;
	}

	@Override
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
		
	}
	
	public void setInfoFcmService(InfoFcmWithProjectIDService[] infoFcmService) {
		this.infoFcmService = infoFcmService;
	}
	
	public GcmNotifierService getGcmNotifierService() {
		return gcmNotifierService;
	}
	
	public void setGcmNotifierService(GcmNotifierService gcmNotifierService) {
		this.gcmNotifierService = gcmNotifierService;
	}
	
	
	public void setFcmProviderThreadPool(ThreadPoolExecutor executor){
		this.executor = executor;
	}
	
	
	/* 메시지 재전송 회수 */
	public int getRetry() {
		return this.retries;
	}
	public void setRetry(int retries) {
		this.retries = retries;
	}


	@Override
	public Logger getLogger() {
		return null;
	}
}
