/*
 * Sends one push notification to one device token through the binary APNs Provider, as a Runnable
 * job that is set up beforehand through the ApnsProvider setters. run chooses the single-app path
 * or the multi-app-with-project-ID path from a flag on the notifier service. Each path builds a
 * Payload, sends it, and records the Result in a fresh ApnsResultSet. It can then collect inactive
 * tokens from the feedback service and queues the result set for update. If enabled, it also
 * enqueues a fail-over message and calls a post-send processor, and the notifier service's thread
 * count and elapsed time are updated around every run.
 */
package com.talrifen.xpush.service.notification.job;

import com.talrifen.xpush.apns.Provider;
import com.talrifen.xpush.apns.feedback.FeedbackData;
import com.talrifen.xpush.apns.type.Payload;
import com.talrifen.xpush.apns.type.Result;
import com.talrifen.xpush.apns.type.StatusCode;
import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.notification.ApnsNotifierService;
import com.talrifen.xpush.service.notification.InfoApnsService;
import com.talrifen.xpush.service.notification.NotificationHistoryManager;
import com.talrifen.xpush.service.notification.connector.XPushApnsConnector_binary;
import com.talrifen.xpush.service.notification.type.ApnsProvider;
import com.talrifen.xpush.service.notification.type.ApnsResult;
import com.talrifen.xpush.service.notification.type.ApnsResultSet;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationFailMessage;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;
import com.talrifen.xpush.service.notification.type.NotificationPayload;
import com.talrifen.xpush.service.notification.type.UserParam;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApnsProviderProcess implements ApnsProvider, Runnable {
	/**
	 * Supplies proxy, badge flag and sound on both paths; keystore, password, type and production
	 * flag are read from it only on the single-app path.
	 */
	private XPushApnsConnector_binary xpushApnsConnector;
	/**
	 * Only one of these two is filled by setPayloadData, chosen by the runtime type of the object
	 * passed in.
	 */
	private Notification notification;
	private NotificationMultiAppWithProjectID notificationMultiAppWithProjectID;
	private String device;
	private String devices[];
	private String bundle_id;
	private boolean feedbackService;
	/**
	 * Passed through only to provideMultiApp; the single-app send does not use it.
	 */
	private int retries = 0;
	/**
	 * Replaced at the start of each send method, so a reused instance does not carry results from
	 * an earlier send.
	 */
	private ApnsResultSet resultSet;
	private ApnsNotifierService apnsNotifierService;
	private NotificationHistoryManager notificationHistoryManager;
	private InfoApnsService infoApnsService;
	
	
	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * setResource must have been called first, because increaseThreadCount reads
	 * apnsNotifierService outside the try and would throw before any sending. The finally block
	 * keeps the thread count balanced and records the elapsed time even when a send throws or
	 * returns early. With no connector set, nothing is sent but timing is still reported.
	 */
	@Override
	public void run() {
		increaseThreadCount();
		long startTime = System.currentTimeMillis();

		try {
			if (xpushApnsConnector != null) {
				if (apnsNotifierService.getIsMultiAppWithProjectID()) {
					sendToEachDeviceMultiAppWithProjectID();
				} else {
					sendToEachDevice();
				}
			}
		} finally {
			long tookTime = System.currentTimeMillis() - startTime;
			setMonitoringData(tookTime);
			decreaseThreadCount();
		}
	}
	


	
	/**
	 * Reads the notification field, so setPayloadData must have received a Notification. A new
	 * Provider is opened from the connector's keystore for every call.
	 */
	public void sendToEachDevice() {
		
		this.resultSet = new ApnsResultSet();

		Provider provider = Provider.open((String) this.xpushApnsConnector.getKeystore(),
				this.xpushApnsConnector.getPassword(), this.xpushApnsConnector.getKeystoreType());
		// Returning here means no result set is queued and no report or fail-over happens for this
		// device.
		if (provider == null) {
			logger.error("[Apns]: Provider is null." + Thread.currentThread().getName());
			return;
		}
		provider.setProxy(this.xpushApnsConnector.getProxy());

		NotificationPayload notificationPayload = notification.getPayload();
		Payload payload = convertToPayload(notificationPayload);

		logger.debug(String.format("[Apns] : Convert to Payload With %s",
				xpushApnsConnector.getBadge() ? "Badge" : "No Badge"));
		// The unreceived-message count from history replaces any badge that a "badge" user
		// parameter set during conversion.
		if (xpushApnsConnector.getBadge()) {
			int badge = notificationHistoryManager.findUnreceivedMessage(device);
			payload.setBadge(badge);
		}
		payload.setSound(this.xpushApnsConnector.getSound());
		logger.debug("[Apns]: Convert to Payload " + payload.toJsonString());

		Result result = provider.provide(payload, device, this.xpushApnsConnector.getProduction());
		if(result == null){
			logger.error("[Apns]: Provider result is null." + Thread.currentThread().getName());
			return;
		}
		
		if (result.getStatusCode() == StatusCode.NoErrorsEncountered) {
			logger.trace("[APNs] Send : Binary API Provider Send to Apns Server. messageId=[" + notification.getMessageId() +"], " + notification.getTopic() + "\n\tProtocol\t: TCP" + "\n\tDevice  \t: " + device
					+ "\n\tProduction\t: " + this.xpushApnsConnector.getProduction() + "\n\tPayload \t: "
					+ payload.getData() + "\n");
		}

		if (result != null) {
			logger.trace("[APNs] Response : Response From Apns.\n\tErrorCode\t : " + result.getStatusCode()
					+ "\n\tDevice  \t : " + device + "\n");
			// Adds this send's success and failure counts to the notifier service's running
			// report.
			this.apnsNotifierService.setResultReport(result.getSucess(), result.getFailure());
		}

		// A token that APNs rejects as invalid is added to the inactive list of the result set
		// queued below.
		if(result.getStatusCode().equals(StatusCode.InvalidToken)){			
			this.resultSet.addInactiveDevicetoken(result.getToken());
		}

		ApnsResult apnsResult = ApnsResult.fromResult(result);
		apnsResult.setMessageId(this.notification.getMessageId());
		resultSet.addApnsResult(apnsResult);


		// Opens a separate feedback connection with the same keystore and production flag, and
		// adds every token it returns to the inactive list.
		if (this.feedbackService) {
			FeedbackData[] feedback = provider.checkFeedback((String) this.xpushApnsConnector.getKeystore(), this.xpushApnsConnector.getPassword(),
					this.xpushApnsConnector.getKeystoreType(), this.xpushApnsConnector.getProduction());
			logger.trace(String.format("[APNs](FeedbackService) : new Connection to Apns Feedback Server [%s]",
					this.xpushApnsConnector.getKeystore()));
			if (feedback != null) {
				for (FeedbackData feedbackData : feedback) {
					String deviceToken = feedbackData.getDeviceToken();
					this.resultSet.addInactiveDevicetoken(deviceToken);
					logger.info("[APNs](FeedbackService): The Device Token not used. [" + deviceToken + "]");
				}
				logger.debug("[APNs](FeedbackService) : get Data Count = " + feedback.length);
			}
		}
		// The result set is offered whether the send succeeded or failed, so the update consumer
		// always sees this attempt.
		this.apnsNotifierService.getUpdateNotificationQueueService().offer(resultSet);

		if(this.apnsNotifierService.isFailOver()){
			excuteFailOver(apnsResult, this.notification);
		}

		if (this.apnsNotifierService.getPushedApnsNotificationProcessor() != null) {
			logger.trace("[APNs] : Start PushedApnsNotificationProcessor");
			this.apnsNotifierService.getPushedApnsNotificationProcessor().process(apnsResult, notification.getTopic(), notification.getPayload());
		}
	}

	/**
	 * Wraps a failed send into a NotificationFailMessage for the next queue, using the message id,
	 * topic and message list read from notification.duplicate(). A result whose status is
	 * NoErrorsEncountered leaves failDeviceInfo empty, and then nothing is offered. An
	 * InvalidToken result, for example, gives a list of one entry and one offered message.
	 */
	public void excuteFailOver(ApnsResult result, Notification notification){
		Notification notificationD = notification.duplicate();
		String messageID = notificationD.getMessageId();
		Topic topic = notificationD.getTopic();
		List<String> messages = notificationD.getPayload().getMessageList();

		ArrayList<ApnsResult> failDeviceInfo = new ArrayList<>();

		if(result.getStatusCode() != StatusCode.NoErrorsEncountered){
			failDeviceInfo.add(result);
		}
		NotificationFailMessage failMessage = new NotificationFailMessage(messages, messageID, topic, failDeviceInfo);
		failMessage.setNotificationHistoryManager(this.notificationHistoryManager);
		
		failMessage.setNextQueueService(apnsNotifierService.getNextQueueService());
		// false marks the message as coming from the single-app path; the multi-app overload sets
		// true.
		failMessage.setMultiProject(false);
		if(failMessage.getFailDeviceInfo().size() > 0){
			logger.debug("[APNs] : FailOver Devices Count = " + failMessage.getFailDeviceInfo().size());
			apnsNotifierService.getNextQueueService().offer(failMessage);
		}

	}

	/**
	 * Reads the notificationMultiAppWithProjectID field, so setPayloadData must have received that
	 * type. Unlike the single-app path, the keystore, password, type and production flag come from
	 * infoApnsService, and only proxy, badge and sound come from the connector.
	 */
	public void sendToEachDeviceMultiAppWithProjectID() {
		resultSet = new ApnsResultSet();
		NotificationPayload notificationPayload = notificationMultiAppWithProjectID.getPayload();
		notificationMultiAppWithProjectID.getDeviceIDs();
		Payload payload = convertToPayload(notificationPayload);
		Provider provider = null;
		/** keyFile 경로를 지정해준다. */
		provider = Provider.open(infoApnsService.getKeystorePath(), infoApnsService.getKeystorePassword(),
				infoApnsService.getKeystoreType());

		if (provider == null) {
			return;
		}
		provider.setProxy(xpushApnsConnector.getProxy());
		logger.debug(String.format("[Apns] : Convert to Payload With %s",
				xpushApnsConnector.getBadge() ? "Badge" : "No Badge"));
		// Here the badge is the unreceived count for this device, bundle id and project id
		// together.
		if (xpushApnsConnector.getBadge()) {
			String projectID = notificationMultiAppWithProjectID.getProjectID();
			int badgeCount = notificationHistoryManager.findUnreceivedMessageMultiAppWithProjectID(device, bundle_id,
					projectID);
			payload.setBadge(badgeCount);
		}
		payload.setSound(xpushApnsConnector.getSound());
		logger.debug("[Apns]: Convert to Payload " + payload.toJsonString());
		logger.trace("\"[APNs] Send : Binary API Provider Send to Apns Server. messageId=[" + notificationMultiAppWithProjectID.getMessageId() +"], " + notificationMultiAppWithProjectID.getTopic() +
		            "\n\tProtocol\t: TCP" +
		            "\n\tDevice  \t: " + device + 
		            "\n\tBundleID\t: " + bundle_id +
		            "\n\tProduction\t: " + infoApnsService.getProduction() +
		            "\n\tPayload \t: " + payload.getData() +
		            "\n");
		// The bundle id selects the target app and retries is forwarded as set through setRetry.
		Result result = provider.provideMultiApp(payload, device, bundle_id,
				infoApnsService.getProduction(), retries);
		if (result != null) {
			logger.trace("[APNs] Response : Response From Apns.\n\tErrorCode\t: " + result.getStatusCode() + "\n\tDevice  \t: " + result.getToken() + "\n");
			this.apnsNotifierService
					.setResultReport(result.getSucess(), result.getFailure());
		}

		if(result.getStatusCode().equals(StatusCode.InvalidToken)){			
			resultSet.addInactiveDevicetoken(result.getToken());
		}

		// Uses fromResultMulti rather than fromResult, since this result came from
		// provideMultiApp.
		ApnsResult apnsResult = ApnsResult.fromResultMulti(result);
		apnsResult.setMessageId(this.notificationMultiAppWithProjectID.getMessageId());
		resultSet.addApnsResult(apnsResult);

		FeedbackData[] feedback = null;
		if (feedbackService) {

			feedback = provider.checkFeedback(infoApnsService.getKeystorePath(), infoApnsService.getKeystorePassword(),
					infoApnsService.getKeystoreType(), infoApnsService.getProduction());
			logger.trace(String.format("[APNs](FeedbackService) : new Connection to Apns Feedback Server [%s]", 
					infoApnsService.getKeystorePath()));
			if (feedback != null) {
				for (FeedbackData feedbackData : feedback) {
					String deviceToken = feedbackData.getDeviceToken();
					resultSet.addInactiveDevicetoken(deviceToken);
					logger.info("[APNs](FeedbackService): The Device Token not used. ["+deviceToken+"]");
				}
				logger.debug("[APNs](FeedbackService) : get Data Count = " + feedback.length);
			}
		}
		apnsNotifierService.getUpdateNotificationQueueService().offer(resultSet);
		
		if(this.apnsNotifierService.isFailOver()){
			excuteFailOver(apnsResult, this.notificationMultiAppWithProjectID);
		}

		if (apnsNotifierService.getPushedApnsNotificationProcessor() != null) {
			// Calls multiAppWithProjectIdProcess once for each entry returned by getAllApnsResult,
			// passing apnsResult and the project id each time.
			for(ApnsResult results: resultSet.getAllApnsResult()){
				logger.trace("[APNs] : Start PushedApnsNotificationProcessor");
				apnsNotifierService.getPushedApnsNotificationProcessor().multiAppWithProjectIdProcess(apnsResult,
						notificationMultiAppWithProjectID.getTopic(), notificationMultiAppWithProjectID.getPayload(), notificationMultiAppWithProjectID.getProjectID());
			}
		}
	}
	
	
	/**
	 * Same flow as the single-app overload, but the fail message is marked as multi-project so the
	 * next queue can tell the two kinds apart.
	 */
	public void excuteFailOver(ApnsResult result, NotificationMultiAppWithProjectID notification){
		NotificationMultiAppWithProjectID notificationD = notification.duplicate();
		String messageID = notificationD.getMessageId();
		Topic topic = notificationD.getTopic();
		List<String> messages = notificationD.getPayload().getMessageList();

		ArrayList<ApnsResult> failDeviceInfo = new ArrayList<>();

		if(result.getStatusCode() != StatusCode.NoErrorsEncountered){
			failDeviceInfo.add(result);
		}
		NotificationFailMessage failMessage = new NotificationFailMessage(messages, messageID, topic, failDeviceInfo);
		failMessage.setNotificationHistoryManager(this.notificationHistoryManager);
		failMessage.setNextQueueService(apnsNotifierService.getNextQueueService());
		failMessage.setMultiProject(true);
		if(failMessage.getFailDeviceInfo().size() > 0){
			logger.debug("[APNs] : FailOver Devices Count = " + failMessage.getFailDeviceInfo().size());
			apnsNotifierService.getNextQueueService().offer(failMessage);

		}

		
	}

	
	/**
	 * Builds the APNs payload: the message becomes the alert and cmd, nParam, prefix and postfix
	 * are always added as custom keys. User parameters are then applied in order. "message" is
	 * skipped, "badge" is parsed with Integer.parseInt (a non-numeric value throws
	 * NumberFormatException), and any other key becomes a custom field. For example, params
	 * message=hi, badge=3, url=x give badge 3 and custom url=x. The sound is set only when at
	 * least one non-message parameter exists, so both callers set it again afterwards.
	 */
	public Payload convertToPayload(NotificationPayload notificationPayload){
		Payload payload = new Payload();
		payload.setAlert(notificationPayload.getMessage());
		payload.addCustom("cmd", notificationPayload.getCommand());
		payload.addCustom("nParam", notificationPayload.getNParam());
		payload.addCustom("prefix", notificationPayload.getPrefix());
		payload.addCustom("postfix", notificationPayload.getPostfix());
		
		UserParam[] params = notificationPayload.getParams();
		for (UserParam param : params) {
			String key = param.getKey();
			String value = param.getValue();
			// The "message" parameter is already used as the alert
			if (!key.equals("message")) {
				if (key.equals("badge")) {
					payload.setBadge(Integer.parseInt(value));
				} else {
					payload.addCustom(key, value);
				}
				payload.setSound(this.xpushApnsConnector.getSound());
			}
		}
		return payload;
	}


	@Override
	public void setConnector(Object connector) {
		// The cast throws ClassCastException unless the connector is an XPushApnsConnector_binary.
		this.xpushApnsConnector = (XPushApnsConnector_binary) connector;
	}

	@Override
	public void setResource(ApnsNotifierService apnsNotifierService, NotificationHistoryManager notificationHistoryManager, InfoApnsService infoApnsService) {
		this.apnsNotifierService = apnsNotifierService;
		this.notificationHistoryManager = notificationHistoryManager;
		this.infoApnsService = infoApnsService;
	}

	@Override
	public void setPayloadData(Object notification, String device, String[] devices, String bundle_id) {
		this.device = device;
		this.devices = devices;
		this.bundle_id = bundle_id;

		if (notification instanceof Notification) {
			this.notification = (Notification) notification;
		}

		if (notification instanceof NotificationMultiAppWithProjectID) {
			this.notificationMultiAppWithProjectID = (NotificationMultiAppWithProjectID) notification; 
		}
	}

	@Override
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void setFeedbackService(Boolean feedbackService) {
		this.feedbackService = feedbackService;
	}

	@Override
	public void setRetry(int retries) {
		this.retries = retries;
	}

	/**
	 * Elapsed milliseconds are recorded against the APNs provider reference held by the notifier
	 * service; increaseThreadCount and decreaseThreadCount below use the same reference.
	 */
	public void setMonitoringData(long tookTime) {
		this.apnsNotifierService.setMonitoringData(this.apnsNotifierService.getAtomApnsProviderRef(), tookTime);
	}

	public void increaseThreadCount() {
		this.apnsNotifierService.increaseThreadCount(this.apnsNotifierService.getAtomApnsProviderRef());
	}

	public void decreaseThreadCount() {
		this.apnsNotifierService.decreaseThreadCount(this.apnsNotifierService.getAtomApnsProviderRef());
	}

}
