/*
 * Sends one push notification to Firebase over the legacy HTTP path as a Runnable job, then feeds
 * the outcome into history, failover and monitoring. A caller first injects collaborators through
 * setResource, the connector through setConnector and the target through setPayloadData. run then
 * picks one of four send methods, depending on whether multi-app project mode is on and whether
 * the connector asks for per-device badges. Each send method builds a Message from the payload and
 * records GcmResults in the shared resultSet field. It then offers that set to the history update
 * queue, optionally queues failed devices for failover, and passes each result to a post-send
 * processor when one is configured.
 */
package com.talrifen.xpush.service.notification.job;

import com.talrifen.xpush.gcm.Sender;
import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.MulticastResult;
import com.google.android.gcm.server.Result;
import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.notification.GcmNotifierService;
import com.talrifen.xpush.service.notification.InfoFcmWithProjectIDService;
import com.talrifen.xpush.service.notification.NotificationHistoryManager;
import com.talrifen.xpush.service.notification.connector.GcmHttpConnector;
import com.talrifen.xpush.service.notification.constants.GcmErrorCode;
import com.talrifen.xpush.service.notification.type.FcmProvider;
import com.talrifen.xpush.service.notification.type.GcmResult;
import com.talrifen.xpush.service.notification.type.GcmResultSet;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationFailMessage;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;
import com.talrifen.xpush.service.notification.type.NotificationPayload;
import com.talrifen.xpush.service.notification.type.UserParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state for one send job. setPayloadData fills either notification or
 * notificationMultiAppWithProjectID by runtime type, and run's choice of path must match the field
 * that was set.
 */
public class FcmProviderProcess implements FcmProvider,Runnable {
	
	private GcmHttpConnector gcmHttpConnector;
	private Notification notification;
	private NotificationMultiAppWithProjectID notificationMultiAppWithProjectID;
	/**
	 * Read only by the single-device (badge) paths; devices is read only by the multicast paths.
	 */
	private String device;
	private String[] devices;
	private String sendID;
	/**
	 * Replaced with a new set at the start of every send method and exposed through getResultSet,
	 * so it reflects only the most recent send.
	 */
	private GcmResultSet resultSet;
	
	private GcmNotifierService gcmNotifierService;
	private NotificationHistoryManager notificationHistoryManager;
	private InfoFcmWithProjectIDService infoFcmWithProjectIDService;
	
	/**
	 * Default logger for this class; setLogger can replace it before run.
	 */
	private Logger logger = LoggerFactory.getLogger(this.getClass());
		
	@Override
	public void run() {
		// Counted before the try so the finally below always has a matching decrement, even when a
		// send throws.
		this.increaseThreadCount();
		long startTime = System.currentTimeMillis();
		try {


		// With no connector nothing is sent, but the elapsed time is still reported to monitoring.
		if(gcmHttpConnector != null) {
			if(gcmNotifierService.getIsMultiAppWithProjectID()) {
				// Badge mode needs a per-device unread count, so each device gets its own message;
				// otherwise one multicast covers every device in devices.
				if(this.gcmHttpConnector.getBadge()) {
					sendToEachDeviceMultiAppWithProjectID();
				}else {
					sendToMultiDeviceMultiAppWithProjectID();
				}
			}else {
				if(this.gcmHttpConnector.getBadge()) {
					sendToEachDevice();
				}else {
					sendToMultiDevice();
				}
			}
		}
		
		// Reached only when the send returns normally; an exception skips setMonitoringData but
		// still runs the decrement in finally.
		long tookTime = System.currentTimeMillis() - startTime;
		
		setMonitoringData(tookTime);
		} finally {
			this.decreaseThreadCount();
		}
	}
	
	
	/**
	 * Sends to the single device field with a badge equal to its count of unreceived messages, and
	 * produces exactly one GcmResult.
	 */
	public void sendToEachDevice() {		
		resultSet = new GcmResultSet();
		resultSet.setMessageID(notification.getMessageId());

		int badge = notificationHistoryManager.findUnreceivedMessage(device);	
		// Added before convertToGcmMessage so the built Message carries the badge as a data entry.
		notification.getPayload().addParam("badge", String.valueOf(badge));
		Message message = convertToGcmMessage(notification);

		Result result = null;
		MulticastResult multicastResult;
		
		
		Sender sender = gcmHttpConnector.getSender();
		multicastResult = sender.sendMessage(message, device);

		
		// A null response becomes a synthetic one-device failure coded Unavailable, so history and
		// failover below see this device as failed.
		if (multicastResult == null) {
			logger.error("[FCM]: Send Message Result is null.");

			List<String> failRegistrationIds = new ArrayList<String>();
			failRegistrationIds.add(device);
			
			result = new Result.Builder()
					.canonicalRegistrationId(null)
					.errorCode(GcmErrorCode.Unavailable.name())
					.failure(1)
					.success(0)
					.messageId(UUID.randomUUID().toString())
					.failedRegistrationIds(failRegistrationIds)
					.build();
			
			// Builder arguments are success 0, failure 1, canonical IDs 0 and multicast ID -1,
			// matching the single failed result added to it.
			multicastResult = new MulticastResult.Builder(0, 1, 0, -1)
											.addResult(result)
											.build();
		}		
		
		
		// Only the first result is read because exactly one device was targeted.
		result = multicastResult.getResults().get(0);
		
		
		if(result.getErrorCodeName() == null && result!=null){
			// The server key is masked as four asterisks in the log; device and payload are logged
			// in full at trace level.
			logger.trace(new StringBuilder()
						.append("FCM(Send Sucess) : Legacy Provider Send to Fcm Server. messageId=[").append(notification.getMessageId()).append("]")
						.append(", ").append(notification.getTopic())
						.append("\n").append("\tProtocol\t: HTTP")
						.append("\n").append("\tServerKey\t: ").append("****")
						.append("\n").append("\tDeviceId\t: ").append(device)
						.append("\n").append("\tPayload \t: ").append(message)
						.append("\n").toString());		
		}

		
		if(result!=null){
			logger.trace(new StringBuilder()
					.append("[FCM] ").append("Response : Response From Firebase.")
					.append("\n\t").append("ErrorCode\t: ").append(result.getErrorCodeName())
					.append("\n\t").append("Device   \t: ").append(device)
					.append("\n").toString());	

			// Either 0 or 1 here. A canonical ID means the server replaced this token, so the old
			// token is flagged inactive in the result set.
			int canonicalCount = 0;			
			if (result.getCanonicalRegistrationId() != null) {
				canonicalCount++;
				resultSet.addInactiveRegistraionIds(device);
				logger.warn(new StringBuilder()
							.append("[FCM] ").append("Response : The Device token Changed.")
							.append("\n").append(" \t[").append(device).append("] -> [").append(result.getCanonicalRegistrationId()).append("]")
							.toString());
			}
			// Success and failure come from the multicast response; the canonical count is the one
			// computed just above.
			gcmNotifierService.setResultReport(multicastResult.getSuccess(), multicastResult.getFailure(), canonicalCount);
		}
	
		GcmResult gcmResult = toGcmResult(message, device, result);
		resultSet.addGcmResult(gcmResult);
		
		//Update Notification History
		gcmNotifierService.getUpdateNotificationQueueService().offer(resultSet);

		//Failover execute
		if(gcmHttpConnector.getGcmNotifierService().isFailOver()) {
			// This overload gets only the single result and queues nothing when that result has no
			// error code.
			excuteFailOver(gcmResult,notification);	
		}
		
		// Runs after history and failover, once per result; in this path the set holds one result.
		if(gcmHttpConnector.getGcmNotifierService().getPushedGcmNotificationProcessor()!=null){			
			for(GcmResult pushedResult : resultSet.getAllGcmResult()){		
				logger.trace("[FCM] : Start PushedFcmNotificationProcessor");	
				gcmHttpConnector.getGcmNotifierService().getPushedGcmNotificationProcessor().process(pushedResult, notification.getTopic(), notification.getPayload());
			}
		}
		
	}
	
	/**
	 * Sends one message to every device in a single multicast. Results are matched to devices by
	 * position, so result i is taken to belong to devices[i].
	 */
	public void sendToMultiDevice() {		
		resultSet = new GcmResultSet();		
		resultSet.setMessageID(notification.getMessageId());	
		Message message = convertToGcmMessage(notification);
		
		MulticastResult multicastResult = null;
		
		try {
			
			Sender sender = gcmHttpConnector.getSender();
			multicastResult = sender.sendMessage(message, devices);

			
			if (multicastResult == null) {
				logger.error("[FCM]: Send Message Result is null.");
				
				// On a null response every device gets its own Unavailable failure. For example, 3
				// devices give a multicast of 0 successes and 3 failures, and all 3 later reach
				// failover.
				MulticastResult.Builder builder = new MulticastResult.Builder(0, devices.length, 0, -1);

				for(String device: devices) {
					
					Result result = new Result.Builder()
							 .canonicalRegistrationId(null)
							 .errorCode(GcmErrorCode.Unavailable.name())
							 .failure(1)
							 .success(0)
							 .messageId(UUID.randomUUID().toString())
							 .failedRegistrationIds(Arrays.asList(devices))
							 .build();
					
					builder.addResult(result);
				}
				
				multicastResult = builder.build();
			}
			
			if(!(multicastResult == null)){
				logger.trace(new StringBuilder()
							.append("[FCM] ").append("Send : Legacy Provider Send to Fcm Server. messageId=[").append(notification.getMessageId()).append("]")
							.append(", ").append(notification.getTopic())
							.append("\n").append("\tProtocol\t: HTTP")
							.append("\n").append("\tServerKey\t: ").append("****")
							.append("\n").append("\tDeviceId\t: ").append(Arrays.toString(devices))
							.append("\n").append("\tPayload \t: ").append(message)
							.append("\n").toString());		

				// Uses the server's canonical count, whereas the single-device paths count it
				// themselves.
				gcmNotifierService.setResultReport(multicastResult.getSuccess(), multicastResult.getFailure(),multicastResult.getCanonicalIds());
	
			}
		} catch (IllegalArgumentException e) {
			
			for(String registrationID: devices) {
				addGcmResult(message, resultSet, GcmErrorCode.BadApiKey, notification.getMessageId(), null, registrationID );
			}

            return;
        } 
		finally {
		
			// No response exists when sending failed before a result was received
			if (multicastResult != null) {
				// Position in devices for the current result; it advances once per result so the
				// two lists stay aligned.
				int deviceIndex = 0;
				for (Result result : multicastResult.getResults()) {
					String errorCodeName = result.getErrorCodeName();
					GcmErrorCode errorCode = null;
					
					if(errorCodeName != null) {
						// valueOf requires the server's error name to match a GcmErrorCode
						// constant exactly; an unmatched name throws IllegalArgumentException.
						errorCode = GcmErrorCode.valueOf(errorCodeName);
					}

					String messageId = result.getMessageId();
					String receivedRegistraionID = result.getCanonicalRegistrationId();
					String registrationID = null;
					registrationID = devices[deviceIndex];

					logger.trace(new StringBuilder()
							.append("[FCM] ").append("Response : Response From Firebase.")
							.append("\n\t").append("ErrorCode\t: ").append(errorCode)
							.append("\n\t").append("Device   \t: ").append(registrationID)
							.toString());	
				
					addGcmResult(message, resultSet, errorCode, messageId, receivedRegistraionID, registrationID);

					if (receivedRegistraionID != null) {
						logger.warn(new StringBuilder()
								.append("[FCM] ").append("Response : The Device Token Changed.")
								.append("\n").append(" \t[").append(registrationID).append("] -> [").append(receivedRegistraionID).append("]")
								.toString());
						// The old token is flagged inactive whenever the server returned a
						// replacement, whether or not an error code was also set.
						resultSet.addInactiveRegistraionIds(registrationID);
					}
					deviceIndex++;
				}
			}
			
			//Update Notification History
			gcmNotifierService.getUpdateNotificationQueueService().offer(resultSet);
			
			//Failover execute
			if(gcmNotifierService.isFailOver()) {
				// This overload scans the whole set and forwards only results that carry an error
				// code.
				excuteFailOver(resultSet,notification);	
			}
			
			if(gcmNotifierService.getPushedGcmNotificationProcessor()!=null){			
				for(GcmResult pushedResult : resultSet.getAllGcmResult()){		
					logger.trace("[FCM] : Start PushedFcmNotificationProcessor");	
					gcmNotifierService.getPushedGcmNotificationProcessor().process(pushedResult, notification.getTopic(), notification.getPayload());
				}
			}
		}
	}
	
	/**
	 * Collects every result with an error code and, if there is at least one, queues a
	 * NotificationFailMessage built from the notification's duplicate: its message ID, topic and
	 * message list.
	 */
	public void excuteFailOver(GcmResultSet resultSet,Notification notification) {
		Notification duplicated = notification.duplicate();
		String messageID = duplicated.getMessageId();
		Topic topic = duplicated.getTopic();
		List<String> messages = duplicated.getPayload().getMessageList();
		ArrayList<GcmResult> failDeviceInfo = new ArrayList<GcmResult>();
		
		GcmResult[] resultArr = resultSet.getAllGcmResult();
		for(GcmResult gcmResult : resultArr) {
			if(gcmResult.getErrorCode() == null)
				continue;
			failDeviceInfo.add(gcmResult);
		}		
		
		NotificationFailMessage failMessage = new NotificationFailMessage(messages,messageID,topic,failDeviceInfo);
		failMessage.setNotificationHistoryManager(notificationHistoryManager);
		failMessage.setNextQueueService(gcmNotifierService.getNextQueueService());
		// Marked single-project; the NotificationMultiAppWithProjectID overloads set true instead.
		failMessage.setMultiProject(false);
		
		// An all-success set leaves the list empty, so nothing is queued.
		if(failMessage.getFailDeviceInfo().size()>0) {
			logger.debug("[FCM] : FailOver Devices Count = " + failMessage.getFailDeviceInfo().size());
			gcmNotifierService.getNextQueueService().offer(failMessage);
		}		
	}
	
	/**
	 * Builds a list of at most one entry: a successful result leaves it empty and nothing is
	 * queued.
	 */
	public void excuteFailOver(GcmResult gcmResult,Notification notification) {
		Notification duplicated = notification.duplicate();
		String messageID = duplicated.getMessageId();
		Topic topic = duplicated.getTopic();
		List<String> messages = duplicated.getPayload().getMessageList();
		ArrayList<GcmResult> failDeviceInfo = new ArrayList<GcmResult>();
		
		
			if(gcmResult.getErrorCode()!=null)
				failDeviceInfo.add(gcmResult);
			

		
		NotificationFailMessage failMessage = new NotificationFailMessage(messages,messageID,topic,failDeviceInfo);
		failMessage.setNotificationHistoryManager(notificationHistoryManager);
		failMessage.setNextQueueService(gcmNotifierService.getNextQueueService());
		failMessage.setMultiProject(false);
		
		if(failMessage.getFailDeviceInfo().size()>0) {
			logger.debug("[FCM] : FailOver Devices Count = " + failMessage.getFailDeviceInfo().size());
			gcmNotifierService.getNextQueueService().offer(failMessage);
		}		
	}

	/**
	 * Project-ID variant of sendToEachDevice. The API key and sendID come from
	 * infoFcmWithProjectIDService, the badge is counted per device, sendID and projectID, and the
	 * sender is built for that key and routed through the connector's proxy.
	 */
	public void sendToEachDeviceMultiAppWithProjectID() {		
		resultSet = new GcmResultSet();
		resultSet.setMessageID(notificationMultiAppWithProjectID.getMessageId());
		
		final String Apikey = infoFcmWithProjectIDService.getApikey();
		final String sendID = infoFcmWithProjectIDService.getSendID();
		final String projectID = notificationMultiAppWithProjectID.getProjectID();
		
		// The unread count is scoped to this sendID and project, so the same device can get
		// different badges in different projects.
		int badge = notificationHistoryManager.findUnreceivedMessageMultiAppWithProjectID(device,sendID,projectID);	
		notificationMultiAppWithProjectID.getPayload().addParam("badge", String.valueOf(badge));
		
		Message message = convertToGcmMessage(notificationMultiAppWithProjectID);

		Result result = null;
		MulticastResult multicastResult = null;
		Sender sender = gcmHttpConnector.getSender(infoFcmWithProjectIDService.getApikey());
		sender.setProxy(gcmHttpConnector.getProxy());
		
		// The API key is passed both to getSender and to sendMessage for this request.
		multicastResult = sender.sendMessage(message, device, Apikey);			

		logger.trace(new StringBuilder()
				.append("[FCM] ").append("Send : Legacy Provider Send to Fcm Server. messageId=[").append(notificationMultiAppWithProjectID.getMessageId()).append("]")
				.append(", ").append(notificationMultiAppWithProjectID.getTopic())
				.append("\n").append("\tProtocol\t: HTTP")
				.append("\n").append("\tsendID  \t: ").append(sendID)
				.append("\n").append("\tServerKey\t: ").append("****")
				.append("\n").append("\tDeviceId\t: ").append(device)
				.append("\n").append("\tPayload \t: ").append(message)
				.append("\n").toString());
	

		
		// The first result is the only one because a single device was targeted.
		result = multicastResult.getResults().get(0);
		
		GcmResult gcmResult = toGcmResult(message, device, result);	
		// Stamps the sendID as bundle_id so later stages can tell which sender produced this
		// result.
		gcmResult.setBundle_id(sendID);
		
		logger.trace(new StringBuilder()
				.append("[FCM] ").append("Response : Response From Firebase.")
				.append("\n\t").append("ErrorCode\t: ").append(gcmResult.getErrorCode())
				.append("\n\t").append("Device   \t: ").append(gcmResult.getRegistraionId())
				.append("\n\t").append("sendID   \t: ").append(sendID)
				.toString());
		
		
		if(result != null){
			int canonicalCount = 0;			
			// A returned canonical ID flags the old token inactive and counts once toward the
			// canonical total reported below.
			if (result.getCanonicalRegistrationId() != null) {
				canonicalCount++;
				resultSet.addInactiveRegistraionIds(gcmResult.getRegistraionId());
				logger.warn(new StringBuilder()
							.append("[FCM] ").append("Response : The Device Token Changed.")
							.append("\n").append(" \t[").append(gcmResult.getRegistraionId()).append("] -> [").append(result.getCanonicalRegistrationId()).append("]")
							.toString());
			}
			gcmNotifierService.setResultReport(multicastResult.getSuccess(), multicastResult.getFailure(), canonicalCount);
		}
		
		resultSet.addGcmResult(gcmResult);
		
		//Update Notification History
		gcmNotifierService.getUpdateNotificationQueueService().offer(resultSet);

		//Failover execute
		if(gcmNotifierService.isFailOver()) {
			// The project-ID overload of excuteFailOver marks the fail message as multi-project.
			excuteFailOver(gcmResult,notificationMultiAppWithProjectID);	
		}
		
		if(gcmNotifierService.getPushedGcmNotificationProcessor()!=null){
			for(GcmResult pushedResult : resultSet.getAllGcmResult()){		
				logger.trace("[FCM] : Start PushedFcmNotificationProcessor");	
				// Unlike the single-project paths, the processor here also receives the project
				// ID.
				gcmNotifierService.getPushedGcmNotificationProcessor().multiAppWithProjectIdProcess(pushedResult, notificationMultiAppWithProjectID.getTopic(), notificationMultiAppWithProjectID.getPayload(),notificationMultiAppWithProjectID.getProjectID());
			}
		}
		
	}
	
	/**
	 * Project-ID variant of sendToMultiDevice that sends with the project's API key through the
	 * connector's proxy. Results map to devices by position, and each recorded result carries the
	 * sendID.
	 */
	public void sendToMultiDeviceMultiAppWithProjectID() {
		Message message = convertToGcmMessage(notificationMultiAppWithProjectID);
		
		resultSet = new GcmResultSet();		
		resultSet.setMessageID(notificationMultiAppWithProjectID.getMessageId());		
		final String Apikey = infoFcmWithProjectIDService.getApikey();
		final String sendID = infoFcmWithProjectIDService.getSendID();

		
		MulticastResult multicastResult = null;
	
		Sender sender = gcmHttpConnector.getSender(infoFcmWithProjectIDService.getApikey());

		sender.setProxy(gcmHttpConnector.getProxy());
		multicastResult = sender.sendMessage(message, devices, Apikey);	


		logger.trace(new StringBuilder()
				.append("[FCM] ").append("Send : Legacy Provider Send to Fcm Server. messageId=[").append(notificationMultiAppWithProjectID.getMessageId()).append("]")
				.append(", ").append(notificationMultiAppWithProjectID.getTopic())
				.append("\n").append("\tProtocol\t: HTTP")
				.append("\n").append("\tsendID\t  : ").append(sendID)
				.append("\n").append("\tServerKey\t: ").append("****")
				.append("\n").append("\tDeviceId\t: ").append(Arrays.toString(devices))
				.append("\n").append("\tPayload \t: ").append(message)
				.append("\n").toString());
		
		
		// Counts are reported only when a response exists; the result loop below reads
		// multicastResult regardless.
		if (multicastResult != null) {
			gcmNotifierService.setResultReport(multicastResult.getSuccess(), multicastResult.getFailure(),multicastResult.getCanonicalIds());
		}
		
		int deviceIndex = 0;
		for (Result result : multicastResult.getResults()) {
			String errorCodeName = result.getErrorCodeName();
			GcmErrorCode errorCode = null;
			
			if(errorCodeName != null) {
				errorCode = GcmErrorCode.valueOf(errorCodeName);
			}

			String messageId = result.getMessageId();
			String receivedRegistraionID = result.getCanonicalRegistrationId();
			String registrationID = null;
			registrationID = devices[deviceIndex];

			logger.trace(new StringBuilder()
					.append("[FCM] ").append("Response : Response From Firebase.")
					.append("\n\t").append("ErrorCode\t: ").append(errorCode)
					.append("\n\t").append("Device   \t: ").append(registrationID)
					.append("\n\t").append("sendID\t  : ").append(sendID)
					.toString());
			
			// The seven-argument overload also stores sendID as the bundle_id of each result.
			addGcmResult(message, resultSet, errorCode, messageId, receivedRegistraionID, registrationID,sendID);
			
			// errorCode is null exactly when errorCodeName is, so this guard keeps equals from
			// running on null. NotRegistered tokens are flagged inactive here as well as canonical
			// replacements.
			if(errorCodeName != null){
				if(errorCode.equals(GcmErrorCode.NotRegistered))
					resultSet.addInactiveRegistraionIds(registrationID);
			}
			
			if (receivedRegistraionID != null) {
				logger.warn(new StringBuilder()
						.append("[FCM] ").append("Response : The Device Token Changed.")
						.append("\n").append(" \t[").append(registrationID).append("] -> [").append(receivedRegistraionID).append("]")
						.toString());
				// A token that is both NotRegistered and replaced is added twice; GcmResultSet
				// decides how duplicates are kept.
				resultSet.addInactiveRegistraionIds(registrationID);
			}
			deviceIndex++;
		}
	
		//Update Notification History
		gcmNotifierService.getUpdateNotificationQueueService().offer(resultSet);

		//Failover execute
		if(gcmNotifierService.isFailOver()) {
			excuteFailOver(resultSet,notificationMultiAppWithProjectID);	
		}
		
		if(gcmNotifierService.getPushedGcmNotificationProcessor() != null){			
			for(GcmResult pushedResult : resultSet.getAllGcmResult()){		
				logger.trace("[FCM] : Start PushedFcmNotificationProcessor");	
				gcmNotifierService.getPushedGcmNotificationProcessor().multiAppWithProjectIdProcess(pushedResult, notificationMultiAppWithProjectID.getTopic(), notificationMultiAppWithProjectID.getPayload(),notificationMultiAppWithProjectID.getProjectID());
			}
		}
	}
	
	/**
	 * Builds a GcmResult for one device from one Result. The updated token is kept only when both
	 * a message ID and a canonical ID are present: a success with a canonical ID sets it, while an
	 * error result without a message ID does not.
	 */
	public GcmResult toGcmResult(Message message, String device,
			Result result) {

		GcmResult gcmResult = new GcmResult();
		String errorCodeName = result.getErrorCodeName();
		GcmErrorCode errorCode = null;

		if (errorCodeName != null) {
			// An error name with no matching GcmErrorCode constant makes valueOf throw
			// IllegalArgumentException.
			errorCode = GcmErrorCode.valueOf(errorCodeName);
		}

		String messageId = result.getMessageId();
		String receivedRegistraionID = result.getCanonicalRegistrationId();
		String registrationID = null;
		registrationID = device;

		gcmResult.setErrorCode(errorCode);
		gcmResult.setRegistraionId(registrationID);
		if (messageId != null && receivedRegistraionID != null) {
			gcmResult.setUpdatedRegistraionId(receivedRegistraionID);
		}
		// The message is stored as its toString text, not as the Message object.
		gcmResult.setMessage(message.toString());
		gcmResult.setMessageId(messageId);		
		
		return gcmResult;
	}

	/**
	 * Same field mapping as toGcmResult, but takes already parsed fields and appends the result to
	 * the given set instead of returning it.
	 */
	public void addGcmResult(Message message, GcmResultSet resultSet,
			GcmErrorCode errorCode, String messageId,
			String receivedRegistraionID, String registrationID) {

		GcmResult gcmResult = new GcmResult();
		gcmResult.setErrorCode(errorCode);
		gcmResult.setRegistraionId(registrationID);
		if (messageId != null && receivedRegistraionID != null) {
			gcmResult.setUpdatedRegistraionId(receivedRegistraionID);
		}
		gcmResult.setMessage(message.toString());
		gcmResult.setMessageId(messageId);
		resultSet.addGcmResult(gcmResult);
	}
	
	/**
	 * Same as the six-argument overload, plus the sendID stored as bundle_id for project-ID sends.
	 */
	public void addGcmResult(Message message, GcmResultSet resultSet,
			GcmErrorCode errorCode, String messageId,
			String receivedRegistraionID, String registrationID,String sendID) {

		GcmResult gcmResult = new GcmResult();
		gcmResult.setErrorCode(errorCode);
		gcmResult.setRegistraionId(registrationID);
		if (messageId != null && receivedRegistraionID != null) {
			gcmResult.setUpdatedRegistraionId(receivedRegistraionID);
		}
		gcmResult.setMessage(message.toString());
		gcmResult.setMessageId(messageId);
		gcmResult.setBundle_id(sendID);
		resultSet.addGcmResult(gcmResult);
	}
	
	/**
	 * Copies five fixed payload fields into data entries, then appends each user param. Later
	 * addData calls on the same key overwrite earlier ones, so a user param named cmd would
	 * replace the fixed cmd.
	 */
	public Message convertToGcmMessage(Notification notification) {
		
		NotificationPayload notificationPayload = notification.getPayload();
		
		Message.Builder builder = new Message.Builder();
		
		builder.addData("cmd", notificationPayload.getCommand());
		builder.addData("nParam", notificationPayload.getNParam());
		builder.addData("prefix", notificationPayload.getPrefix());
		builder.addData("message", notificationPayload.getMessage());
		builder.addData("postfix", notificationPayload.getPostfix());

		Message.Priority priority = choosePriority(notificationPayload);
		builder.priority(priority);

		// Iterated directly, so getParams must return an array rather than null; the badge param
		// added by the badge paths arrives through here.
		UserParam[] params = notificationPayload.getParams();
		for (UserParam param : params) {
			String key = param.getKey();
			String value = param.getValue();
			builder.addData(key, value);
		}

		return builder.build();
	}

	/**
	 * Identical mapping for a project-ID notification; only the parameter type differs.
	 */
	public Message convertToGcmMessage(NotificationMultiAppWithProjectID notification) { 
		
		NotificationPayload notificationPayload = notification.getPayload();
		
		Message.Builder builder = new Message.Builder();
		
		builder.addData("cmd", notificationPayload.getCommand());
		builder.addData("nParam", notificationPayload.getNParam());
		builder.addData("prefix", notificationPayload.getPrefix());
		builder.addData("message", notificationPayload.getMessage());
		builder.addData("postfix", notificationPayload.getPostfix());

		Message.Priority priority = choosePriority(notificationPayload);
		builder.priority(priority);

		UserParam[] params = notificationPayload.getParams();
		for (UserParam param : params) {
			String key = param.getKey();
			String value = param.getValue();			
			builder.addData(key, value);
		}

		return builder.build();
	}
	
	/**
	 * NORMAL maps to NORMAL and HIGH to HIGH, and any other constant falls through to HIGH. A null
	 * priority makes the switch throw NullPointerException.
	 */
	public Message.Priority choosePriority(NotificationPayload notificationPayload) {

		switch (notificationPayload.getPriority()) {
		case NORMAL:
			return Message.Priority.NORMAL;

		case HIGH:
			return Message.Priority.HIGH;
		}

		return Message.Priority.HIGH;
	}
	
	/**
	 * Multi-project counterpart of the set-based failover: the same error-code filter, with the
	 * fail message marked multi-project.
	 */
	public void excuteFailOver(GcmResultSet resultSet,NotificationMultiAppWithProjectID notification) {
		NotificationMultiAppWithProjectID duplicated = notification.duplicate();
		String messageID = duplicated.getMessageId();
		Topic topic = duplicated.getTopic();
		List<String> messages = duplicated.getPayload().getMessageList();
		ArrayList<GcmResult> failDeviceInfo = new ArrayList<GcmResult>();
		
		GcmResult[] resultArr = resultSet.getAllGcmResult();
		for(GcmResult gcmResult : resultArr) {
			if(gcmResult.getErrorCode() == null)
				continue;
			failDeviceInfo.add(gcmResult);
		}
		
		NotificationFailMessage failMessage = new NotificationFailMessage(messages,messageID,topic,failDeviceInfo);
		failMessage.setNotificationHistoryManager(notificationHistoryManager);
		failMessage.setNextQueueService(gcmNotifierService.getNextQueueService());
		failMessage.setMultiProject(true);
		
		if(failMessage.getFailDeviceInfo().size()>0) {
			logger.debug("[FCM] : FailOver Devices Count = " + failMessage.getFailDeviceInfo().size());
			gcmNotifierService.getNextQueueService().offer(failMessage);
		}		
	}
	
	/**
	 * Multi-project counterpart of the single-result failover; queues only when this one result
	 * has an error code.
	 */
	public void excuteFailOver(GcmResult gcmResult,NotificationMultiAppWithProjectID notification) {
		NotificationMultiAppWithProjectID duplicated = notification.duplicate();
		String messageID = duplicated.getMessageId();
		Topic topic = duplicated.getTopic();
		List<String> messages = duplicated.getPayload().getMessageList();
		ArrayList<GcmResult> failDeviceInfo = new ArrayList<GcmResult>();
		
		if(gcmResult.getErrorCode()!=null)
			failDeviceInfo.add(gcmResult);
		
		
		NotificationFailMessage failMessage = new NotificationFailMessage(messages,messageID,topic,failDeviceInfo);
		failMessage.setNotificationHistoryManager(notificationHistoryManager);
		failMessage.setNextQueueService(gcmNotifierService.getNextQueueService());
		failMessage.setMultiProject(true);
		
		if(failMessage.getFailDeviceInfo().size()>0) {
			logger.debug("[FCM] : FailOver Devices Count = " + failMessage.getFailDeviceInfo().size());
			gcmNotifierService.getNextQueueService().offer(failMessage);
		}		
	}
	
	@Override
	public void setResource(GcmNotifierService gcmNotifierService, NotificationHistoryManager notificationHistoryManager,InfoFcmWithProjectIDService infoFcmWithProjectIDService) {
		this.gcmNotifierService = gcmNotifierService;
		this.notificationHistoryManager = notificationHistoryManager;
		this.infoFcmWithProjectIDService = infoFcmWithProjectIDService;
	}

	@Override
	public void setConnector(Object connector) {
		// The cast throws ClassCastException for any connector that is not a GcmHttpConnector.
		this.gcmHttpConnector = (GcmHttpConnector)connector;	
	}

	@Override
	public void setPayloadData(Object notification, String device, String[] devices, String sendID) {
		this.device = device;
		this.devices = devices;
		this.sendID = sendID;
		if(notification instanceof Notification) {
			this.notification = (Notification)notification;
		}
		if(notification instanceof NotificationMultiAppWithProjectID) {
			this.notificationMultiAppWithProjectID = (NotificationMultiAppWithProjectID)notification;
		}
	}

	@Override
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	public void setMonitoringData(long tookTime) {
		// All three counters go through gcmNotifierService keyed by its FCM provider reference, so
		// every job of this provider updates the same figures.
		gcmNotifierService.setMonitoringData(gcmNotifierService.getAtomFcmProviderRef(),tookTime);
	}
	
	public void increaseThreadCount() {
		gcmNotifierService.increaseThreadCount(gcmNotifierService.getAtomFcmProviderRef());
	}
	
	public void decreaseThreadCount() {
		gcmNotifierService.decreaseThreadCount(gcmNotifierService.getAtomFcmProviderRef());
	}

	/**
	 * Returns null until a send method has run.
	 */
	public GcmResultSet getResultSet() {
		return resultSet;
	}

	public void setResultSet(GcmResultSet resultSet) {
		this.resultSet = resultSet;
	}

}
