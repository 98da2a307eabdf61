/*
 * Sends APNS notifications synchronously through the javapns library. send turns a Notification
 * into a complex JSON payload, opens a gateway connection with the configured keystore and
 * password, pushes to every device ID and converts each PushedNotification into an ApnsResult.
 * When any result reports an invalid token, it also queries the feedback service and adds the
 * inactive tokens to the result set. The production flag picks the hosts that ApnsNotifierService
 * supplies, so setApnsNotifierService must be called before sending.
 */
package com.talrifen.xpush.service.notification.connector;

import com.talrifen.xpush.apns.type.StatusCode;
import com.talrifen.xpush.service.notification.ApnsNotifierService;
import com.talrifen.xpush.service.notification.NotificationHistoryManager;
import com.talrifen.xpush.service.notification.type.ApnsResult;
import com.talrifen.xpush.service.notification.type.ApnsResultSet;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;
import com.talrifen.xpush.service.notification.type.NotificationPayload;
import com.talrifen.xpush.service.notification.type.UserParam;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javapns.communication.ConnectionToAppleServer;
import javapns.communication.exceptions.CommunicationException;
import javapns.communication.exceptions.KeystoreException;
import javapns.devices.Device;
import javapns.devices.Devices;
import javapns.feedback.AppleFeedbackServerBasicImpl;
import javapns.feedback.FeedbackServiceManager;
import javapns.notification.AppleNotificationServerBasicImpl;
import javapns.notification.Payload;
import javapns.notification.PushNotificationManager;
import javapns.notification.PushNotificationPayload;
import javapns.notification.PushedNotification;
import javapns.notification.PushedNotifications;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavapnsConnector implements ApnsConnector {
	
	/**
	 * Passed unchanged to each javapns server object; the keystore type there is always PKCS12,
	 * not the value of getKeystoreType.
	 */
	private Object keystore;
	private String password;
	private boolean production;
	private boolean badge;
	private String sound = "default";
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	private NotificationHistoryManager notificationHistoryManager; 
	// Gives the gateway and feedback addresses.
	private ApnsNotifierService apnsNotifierService;
	
	@Override
	public ApnsResultSet send(Notification notification) {
		
		// payload stays null only when conversion throws, and that case leaves through
		// IllegalArgumentException, so sendPayload always receives a built payload.
		PushNotificationPayload payload = null;
		try {
			payload = convertToPayload(notification);
			logger.trace(this.getClass().getSimpleName()+": convert "+notification+" to "+payload);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Cannot build APNS payload", e);
		}
		String[] devices = notification.getDeviceIDs();
		// Blocks for the whole connect, send and close cycle; gateway or keystore failures surface
		// from here as IllegalStateException.
		PushedNotification[] pushedNotifications = sendPayload(payload, production, devices);
		
		logger.trace(this.getClass().getSimpleName()+": send "+payload+" to APNS");
		ApnsResultSet resultSet = new ApnsResultSet();
		// The feedback service is queried at most once per send, however many tokens come back
		// invalid.
		boolean hasToReqestFeedback = false;
		for(PushedNotification pushed: pushedNotifications) {
			ApnsResult apnsResult = ApnsResult.fromPushedNotification(pushed);
			if(apnsResult.getStatusCode().equals(StatusCode.InvalidToken)) {
				hasToReqestFeedback = true;
			}
			// Every result is tagged with the notification's message ID so callers can relate it
			// to the request.
			apnsResult.setMessageId(notification.getMessageId());
			resultSet.addApnsResult(apnsResult);
			logger.trace(this.getClass().getSimpleName()+": "+apnsResult +"is a result of a "+payload);
		}
		if(hasToReqestFeedback) {
			Device[] inactiveDevices = checkFeedback();
			logger.trace(this.getClass().getSimpleName()+": "+Arrays.toString(inactiveDevices));
			// The feedback list is added as returned and is not filtered against this
			// notification's device IDs.
			for(Device token: inactiveDevices) {
				resultSet.addInactiveDevicetoken(token.getToken());
			}
		}
		
		return resultSet;
	}
	/**
	 * Opens a new gateway connection on every call; devices goes through Devices.asDevices, which
	 * is how send can pass a plain String array.
	 */
	public PushedNotification[] sendPayload(Payload payload, boolean production, Object devices) {
		PushedNotifications pushedNotifications = null;
		try {
			PushNotificationManager pushManager = new PushNotificationManager();
			pushManager.initializeConnection(new AppleNotificationServerBasicImpl(keystore, password, ConnectionToAppleServer.KEYSTORE_TYPE_PKCS12,
					production ? apnsNotifierService.getGatewayHost() : apnsNotifierService.getGatewaySandboxHost(), apnsNotifierService.getGatewayPort()));
			try {
				pushedNotifications = pushManager.sendNotifications(payload, Devices.asDevices(devices));
			} finally {
				// Reads the gateway's error packets into the pushed notifications.
				pushManager.stopConnection();
			}
		} catch (CommunicationException e) {
			// Checked javapns failures become unchecked exceptions, so send needs no throws clause
			// and callers see them directly.
			throw new IllegalStateException("APNS gateway communication failed", e);
		} catch (KeystoreException e) {
			throw new IllegalStateException("APNS keystore could not be loaded", e);
		}		
		// The cast depends on PushedNotifications being a List, which holds for the javapns
		// collection type.
		return ((List<PushedNotification>) pushedNotifications).toArray(new PushedNotification[0]);
	}
	/**
	 * Connection or keystore failures are printed and yield an empty array, so the feedback step
	 * never makes send fail.
	 */
	public Device[] checkFeedback() {
		List<Device> inactiveDevices = null;
		try {
			inactiveDevices = new FeedbackServiceManager().getDevices(new AppleFeedbackServerBasicImpl(keystore, password, ConnectionToAppleServer.KEYSTORE_TYPE_PKCS12,
					production ? apnsNotifierService.getFeedbackHost() : apnsNotifierService.getFeedbackSandboxHost(), apnsNotifierService.getFeedbackPort()));
		} catch (CommunicationException e) {
			e.printStackTrace();
		} catch (KeystoreException e) {
			e.printStackTrace();
		}
		return inactiveDevices == null ? new Device[0] : inactiveDevices.toArray(new Device[0]);
	}
	/**
	 * Builds the payload from the alert text, a fixed badge count of 1, the five standard custom
	 * keys, then one custom key per UserParam.
	 */
	public PushNotificationPayload convertToPayload(Notification notification) throws JSONException {
		NotificationPayload notificationPayload = notification.getPayload();
		
		PushNotificationPayload pushNotificationPayload = PushNotificationPayload.complex();
		pushNotificationPayload.addAlert(notificationPayload.getMessage());
		
		pushNotificationPayload.addBadge(1);
		
		// These keys are added before user parameters, so a receiving app sees cmd, nParam,
		// prefix, message and postfix alongside any user keys.
		pushNotificationPayload.addCustomDictionary("cmd", notificationPayload.getCommand());
		pushNotificationPayload.addCustomDictionary("nParam", notificationPayload.getNParam());
		pushNotificationPayload.addCustomDictionary("prefix", notificationPayload.getPrefix());
		pushNotificationPayload.addCustomDictionary("message", notificationPayload.getMessage());
		pushNotificationPayload.addCustomDictionary("postfix", notificationPayload.getPostfix());
		
		UserParam[] userParams = notificationPayload.getParams();
		// getParams must return an array; an empty array adds no user keys.
		for(UserParam param: userParams) {
			String key = param.getKey();
			String value = param.getValue();
			pushNotificationPayload.addCustomDictionary(key, value);
		}
		return pushNotificationPayload;
	}
	@Override
	public Object getKeystore() {
		return keystore;
	}
	@Override
	public void setKeystore(Object keystore) {
		this.keystore = keystore;
	}
	@Override
	public String getPassword() {
		return password;
	}
	@Override
	public void setPassword(String password) {
		this.password = password;
	}
	@Override
	public String getKeystoreType() {
		return null;
	}
	@Override
	public void setKeystoreType(String keystoreType) {
		
	}
	@Override
	public boolean getProduction() {
		// Read on each sendPayload and checkFeedback call to choose between production and sandbox
		// hosts.
		return production;
	}
	@Override
	public void setProduction(boolean production) {
		this.production = production;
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
	public String getSound() {
		return sound;
	}
	@Override
	public void setSound(String sound) {
		this.sound = sound;
	}
	@Override
	public void setLogger(Logger logger) {
		this.logger = logger;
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
	public void setApnsNotifierService(ApnsNotifierService apnsService) {
		this.apnsNotifierService = apnsService;
	}
	
	/* 사용하지 않는 Method (빈 구현) */
	
	@Override
	public void setInfoApnsService(HashMap ProjectApp) {
		
	}
	@Override
	public ApnsResultSet send(NotificationMultiAppWithProjectID notification) {
		
		return null;
	}
	@Override
	public void setFeedbackService(boolean feed) {
		
	}
	@Override
	public void setApnsProviderThreadPool(ThreadPoolExecutor executor) {
		
	}
	@Override
	public int getRetry() {
		return 0;
	}
	@Override
	public void setRetry(int retries) {
		
	}
	@Override
	public Logger getLogger() {
		return null;
	}
}
