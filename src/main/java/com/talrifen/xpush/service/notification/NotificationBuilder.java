/*
 * Turns queued publish messages into push notifications for mobile devices. A daemon thread calls
 * provide to take one PublishableMessage from the injected NotificationQueueService, then calls
 * consume, which dispatches on the message's action. The MONT action addresses one device named by
 * the topic. RELI and OMNT look up every device subscribed to the topic; RELI keeps only devices
 * whose users are offline. Each path formats the payload, writes the notification to history
 * through NotificationHistoryManager, and then puts it on the APNS or GCM queue. The multi-app
 * flag switches RELI to a project-scoped query and turns OMNT into a no-op.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.fw.service.provider.MobileNotification;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.connection.ConnectionInfo;
import com.talrifen.xpush.service.connection.ConnectionManagerService;
import com.talrifen.xpush.service.connection.User;
import com.talrifen.xpush.service.notification.constants.Osname;
import com.talrifen.xpush.service.notification.type.DeviceIDs;
import com.talrifen.xpush.service.notification.type.DeviceIDsMultiAppWithProjectID;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;
import com.talrifen.xpush.service.notification.type.NotificationPayload;
import com.talrifen.xpush.service.notification.util.FromPublishable;
import com.talrifen.xpush.service.provider.Convert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the nimbus DaemonRunnable contract. Each item that provide returns is handed to
 * consume. The injected services are held in fields and set through the setters below before the
 * daemon runs.
 */
public class NotificationBuilder implements DaemonRunnable {

	private LinkedBlockingQueue<PublishableMessage> notifiableMessageQueue;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	private ConnectionManagerService connectionManagerService;
	private NotificationHistoryManager notificationHistoryManager;
	private NotificationMessageSummarizer summarizer;
	private NotificationFormatter formatter;
	private NotificationQueueService notificationQueueService;
	private ApnsNotifiableQueueService apnsNotifiableQueueService;
	private GcmNotifiableQueueService gcmNotifiableQueueService;

	/**
	 * Package-private and false by default. consume reads it for every message, so a call to
	 * setIsMultiAppWithProject changes routing for later messages only.
	 */
	boolean isMultiAppWithProjectID = false;
	
	/**
	 * Handed unchanged to both NotificationHistoryManager record calls as their batch-size
	 * argument. The default is 1000.
	 */
	private int insertBatchAtOnceCount = 1000;
	/**
	 * All four lifecycle hooks return true and hold no state, so none of them ever blocks the
	 * daemon from starting, stopping, suspending or resuming.
	 */
	@Override
	public boolean onStart() {
		return true;
	}

	@Override
	public boolean onStop() {
		return true;
	}

	@Override
	public boolean onSuspend() {
		return true;
	}

	@Override
	public boolean onResume() {
		return true;
	}

	@Override
	public Object provide(DaemonControl ctrl) throws Throwable {
		// Returns whatever take() on the NotificationQueueService yields, and the daemon passes
		// that object to consume.
		return getNotificationQueueServicee().take();
	}

	@Override
	public void consume(Object item, DaemonControl ctrl) throws Throwable {
		// A null item is dropped silently. Any other item is cast to PublishableMessage, so an
		// object of another type throws ClassCastException out of consume.
		if (item == null) {
			return;
		}
		PublishableMessage publishableMessage = (PublishableMessage)item;
		
		logger.debug(String.format("[Notification] : NotificationBuilder Handle Message consume()\n\t : %s", publishableMessage.getDebugString2()));
		
		// Switching on an enum that is null throws NullPointerException, so a message whose action
		// FromPublishable cannot resolve fails here rather than reaching the default branch.
		Constants.Action action = FromPublishable.getAction(publishableMessage);
		switch (action) {
			// MONT goes to exactly one device: the topic's type names the OS and its id is the
			// device identifier.
			case MONT:
				processMobileMessage(publishableMessage);
				break;
			// RELI notifies only subscribers who are not currently connected. Online users are
			// expected to get the message another way.
			case RELI:
				logger.debug(String.format("[Notification] isMultiAppWithProjectID : %s",isMultiAppWithProjectID));
				if (isMultiAppWithProjectID) {
					processReliableMessageWithProjectID(publishableMessage);
				} else {
					processReliableMessage(publishableMessage);
				}
				
				break;
			// OMNT notifies every registered subscriber whether online or not, but only in
			// single-app mode. In multi-app mode the message is consumed with no effect.
			case OMNT:
				if (isMultiAppWithProjectID) {
					// OMNT is not handled in multi-app mode
				} else {
					processNotificationMessage(publishableMessage);
				}
				
				break;
			// Any other action is only logged at debug level; nothing is recorded or queued.
			default:
				logger.debug(String.format("[Notification] : No Action Type %s", publishableMessage.getData().getActionString(publishableMessage.getData().getAction())));
				break;
		}
		
	}

	@Override
	public void garbage() {
	}

	/**
	 * 단말 메시지 직접 푸시
	 * @param publishableMessage
	 */
	private void processMobileMessage(PublishableMessage publishableMessage) {

		
		// The topic carries the target directly. For example, a topic of type "iOS" with id "abc"
		// builds a notification for device "abc" bound for the APNS queue.
		Constants.Action action = FromPublishable.getAction(publishableMessage);
		Topic topic = FromPublishable.getTopic(publishableMessage);
		String messageId = FromPublishable.getMessageId(publishableMessage);
		
		String ostype = topic.getType();
		String deviceId = topic.getId();
		
		Notification notification = new Notification();
		notification.setAction(action);
		notification.setMessageId(messageId);
		notification.addDeviceID(deviceId);
		
		NotificationPayload payload = notification.getPayload();
		List<String> messageStrings = publishableMessage.getMessages();
		for(String messageString : messageStrings){

            // Each entry must be "key=value", split at the first "=" only. "message=hi" is
            // accepted. "a=b=c" gives key "a" and value "b=c". "flag=" gives an empty value.
            // An entry with no "=" is skipped.
            String[] keyValue = messageString.split("=", 2);
            // One malformed entry is logged and skipped, while the remaining entries of the same
            // message are still applied to the payload.
            if(keyValue.length != 2){
                logger.error("[Notification] : Notification Builder received invalid Mobile Notification Message " + publishableMessage.getDebugString() + " from Provider");
                continue;
            }
            // Only the key "message" sets the payload text. Every other key becomes a payload
            // parameter, so "badge=3" adds parameter badge with value "3".
            if(keyValue[0].equals("message")){
                payload.setMessage(keyValue[1]);
            }else{
                payload.addParam(keyValue[0], keyValue[1]);
            }
		}
		
		// The payload goes through the formatter only after all key/value entries have been
		// applied.
		MobileNotification mobileNotification = Convert.toMobileNotification(publishableMessage);
		notification = format(mobileNotification, notification);
		// The raw message list is attached after format returns. It holds every entry as received,
		// including any entry that the split above skipped.
		notification.getPayload().setMessageList(publishableMessage.getMessages());
		
		logger.info("[Notification] formatted : " + notification);
		
		// History is written before the type check. A topic type other than "iOS" or "And" is
		// therefore recorded but never queued.
		getNotificationHistoryManager().recordMessageToDb(notification, topic);
		// The match is exact and case-sensitive: "ios" or "Android" fall through both branches. A
		// null topic type throws NullPointerException here.
		if (ostype.equals("iOS")) {
			getApnsNotifiableQueueService().put(notification);
			logger.debug(String.format("[Notification] : Notification offered to Apns Queue. [ topicType = %s, topicID = %s , messageID = %s]", notification.getTopic().getType(), notification.getTopic().getId(), notification.getMessageId()));
		}
		else if (ostype.equals("And")) {
			getGcmNotifiableQueueService().put(notification);
			logger.debug(String.format("[Notification] : Notification offered to FCM Queue. [ topicType = %s, topicID = %s , messageID = %s]", notification.getTopic().getType(), notification.getTopic().getId(), notification.getMessageId()));
		}
		
	}
	
	/**
	 * 토픽에 등록된 모든 단말에 알림 메시지 생성하여 발송
	 * @param publishableMessage
	 */
	private void processNotificationMessage(PublishableMessage publishableMessage) {

		Topic topic = FromPublishable.getTopic(publishableMessage);
		// Uses the lookup that skips the online check, so connected users are included.
		DeviceIDs deviceIDs = getNotifiableAllDevices(topic, publishableMessage);
		Notification notification = new Notification(publishableMessage);
		notification.setTopic(topic);
		notification.setIsProviderEmergencyMessage(publishableMessage.getData().getIsEmergencyMessage());
		
		// Returning here skips formatting, the history write and queuing, so a topic with no
		// registered devices leaves no history record.
		if (deviceIDs.isEmpty()) {
			logger.trace(String.format("[Notification] : There are no register devices to notify.\n\t: topicType=[%s], topicID=[%s], messageID=[%s]", topic.getType(), topic.getId(), notification.getMessageId()));
			return; // There are no notifiable devices.
		}
		
		PushMessage pushMessage = Convert.toPushMessage(publishableMessage);
		// The action type is forced to the RELI string for OMNT as well, so the formatter treats
		// both broadcast paths alike.
		pushMessage.setActionType(Constants.ACTION_RELI_STRING);
		notification = format(pushMessage, notification);
		notification.getPayload().setMessageList(publishableMessage.getMessages());
		logger.info("[Notification] formatted : " + notification);

		// recordMessageToDb first adds every token to this notification. offerToNotifier then
		// sends each platform its own copy with only that platform's tokens.
		recordMessageToDb(notification, topic, deviceIDs);
		offerToNotifier(deviceIDs, notification);

	}	

	/**
	 * Follows the same steps as processNotificationMessage. The difference is that
	 * getNotifiableDevices leaves out users that ConnectionManagerService reports online.
	 */
	private void processReliableMessage(PublishableMessage publishableMessage) {

		String projectID = publishableMessage.getData().getProjectID();
		Topic topic = FromPublishable.getTopic(publishableMessage);
		DeviceIDs deviceIDs = getNotifiableDevices(topic, publishableMessage);
		Notification notification = new Notification(publishableMessage);
		notification.setTopic(topic);
		notification.setIsProviderEmergencyMessage(publishableMessage.getData().getIsEmergencyMessage());
		
		if (deviceIDs.isEmpty()) {
			logger.trace(String.format("[Notification] : There are no register devices to notify.\n\t: topicType=[%s], topicID=[%s], messageID=[%s]", 
					topic.getType(), topic.getId(), notification.getMessageId()));
			return; // There are no notifiable devices.
		}
		
		PushMessage pushMessage = Convert.toPushMessage(publishableMessage);
		pushMessage.setActionType(Constants.ACTION_RELI_STRING);
		notification = format(pushMessage, notification);
		notification.getPayload().setMessageList(publishableMessage.getMessages());
		logger.info("[Notification] formatted : " + notification);

		recordMessageToDb(notification, topic, deviceIDs);
		offerToNotifier(deviceIDs, notification);

	}

	private void processReliableMessageWithProjectID(PublishableMessage publishableMessage) {
		
		String projectID = publishableMessage.getData().getProjectID();
		Topic topic = FromPublishable.getTopic(publishableMessage);
		// The lookup restricts both the topic subscription and the device rows to the message's
		// project id. Each token it returns also carries its project and bundle id.
		DeviceIDsMultiAppWithProjectID deviceIDs = getNotifiableDevicesWithProjectID(topic, publishableMessage);
		
		NotificationMultiAppWithProjectID notificationMultiAppWithProjectID = new NotificationMultiAppWithProjectID(publishableMessage);
		notificationMultiAppWithProjectID.setTopic(topic);
		notificationMultiAppWithProjectID.setIsProviderEmergencyMessage(publishableMessage.getData().getIsEmergencyMessage());
		
		// As in the single-app paths, an empty result stops before anything is formatted, recorded
		// or queued.
		if (deviceIDs.isEmpty()) {
			logger.trace(String.format("[Notification] : There are no register devices to notify.\n\t: project_id=[%s], topicType=[%s], topicID=[%s], messageID=[%s]", projectID,
					topic.getType(), topic.getId(), notificationMultiAppWithProjectID.getMessageId()));
			return; // There are no notifiable devices.
		}
		
		PushMessage pushMessage = Convert.toPushMessage(publishableMessage);
		pushMessage.setActionType(Constants.ACTION_RELI_STRING);
		notificationMultiAppWithProjectID = format(pushMessage, notificationMultiAppWithProjectID);
		notificationMultiAppWithProjectID.getPayload().setMessageList(publishableMessage.getMessages());
		logger.info("[Notification] formatted : " + notificationMultiAppWithProjectID);

		recordMessageToDbMultiAppWithProjectID (notificationMultiAppWithProjectID, topic, deviceIDs);
		offerToNotifierMultiAppWithProjectID(deviceIDs, notificationMultiAppWithProjectID);
	}
	
	/**
	 * Finds registered, active devices of users actively subscribed to the topic, and keeps only
	 * users who are offline. The User sent to isOnline carries no project id.
	 */
	private DeviceIDs getNotifiableDevices(Topic topic) {

		String sql = "select USER_ID, DEVICE_TOKEN, OS, OS_VERSION from t_mobile where USER_ID in (select USER_ID from t_topic where TOPIC_TYPE=? and TOPIC_ID=? and ACTIVE='Y') and REGISTER='Y'and ACTIVE='Y'";
		DeviceIDs deviceIDs = new DeviceIDs();
		Connection connection = null;
		PreparedStatement query = null;
		ResultSet resultSet = null;
		try {
			connection = notificationHistoryManager.getDbcpService().getConnection();
			query = connection.prepareStatement(sql);
			query.setString(1, topic.getType());
			query.setString(2, topic.getId());
			resultSet = query.executeQuery();
			while (resultSet.next()) {
				String userID = resultSet.getString(1);
				User user = new User();
				user.setUserID(userID);
				boolean isOnline = connectionManagerService.isOnline(user);
				if (!isOnline) {
					String deviceToken = resultSet.getString(2);
					String osnumber = resultSet.getString(3);
					// The OS column is stored as a number and mapped through Osname. Values other
					// than iOS and Android fall to default and are ignored. A non-numeric value
					// throws NumberFormatException, which the catch below logs; the devices
					// gathered before that row are still returned.
					Osname os = Osname.valueOf(Integer.parseInt(osnumber));
					switch (os) {
						case iOS:
							deviceIDs.addIosDevice(deviceToken);
							break;
						case Android:
							deviceIDs.addAndroidDevice(deviceToken);
							break;
						default:
							break;
					}
				}
			}
		} catch (SQLException e) {
			// SQL and other errors are logged, not thrown, so callers always get a DeviceIDs
			// object. After a failure it may be partial or empty, which the callers treat as
			// nothing to notify.
			logger.error("[NotificationBuilder] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[NotificationBuilder] : Occured Exception." + e);
		} finally {
			// Closes the result set, then the statement, then the connection, in reverse order of
			// opening. This returns the connection to the pool that getDbcpService supplies.
			try {
				if(resultSet != null) {
					resultSet.close();
				}
				if(query != null) {
					query.close();
				}
				if(connection != null) {
					connection.close(); 
				}
			} catch (SQLException e) {
				logger.error("[NotificationBuilder] : Occured Close SQLException." + e);
			}
		}
		return deviceIDs;
	}

	/**
	 * Runs the same query as getNotifiableDevices but never asks whether a user is online. The
	 * User object built per row is used only in the trace line.
	 */
	private DeviceIDs getNotifiableAllDevices(Topic topic, PublishableMessage publishableMessage) {
		String sql = "select USER_ID, DEVICE_TOKEN, OS, OS_VERSION from t_mobile where USER_ID in (select USER_ID from t_topic where TOPIC_TYPE=? and TOPIC_ID=? and ACTIVE='Y') and REGISTER='Y'and ACTIVE='Y'";
		DeviceIDs deviceIDs = new DeviceIDs();
		String messageId = publishableMessage.getData().getMessageId();
		Connection connection = null;
		PreparedStatement query = null;
		ResultSet resultSet = null;
		try {
			connection = notificationHistoryManager.getDbcpService().getConnection();
			logger.debug("[Notification] : Sql = " + sql);
			query = connection.prepareStatement(sql);
			query.setString(1, topic.getType());
			query.setString(2, topic.getId());
			resultSet = query.executeQuery();
			
			while (resultSet.next()) {
				String userID = resultSet.getString(1);
				User user = new User();
				user.setUserID(userID);
				String deviceToken = resultSet.getString(2);
				String osnumber = resultSet.getString(3);
				Osname osname = Osname.valueOf(Integer.parseInt(osnumber));
				switch (osname) {
					case iOS:
						deviceIDs.addIosDevice(deviceToken);
						break;
					case Android:
						deviceIDs.addAndroidDevice(deviceToken);
						break;
					default:
						break;
				}
				logger.trace(String.format("[Notification] : %s is OMNT. topicType=[%s], topicId=[%s], messageID=[%s] (%s : %s)", user.getUserID(), publishableMessage.getMessageType(),  publishableMessage.getMessageId(), messageId, osname, deviceToken));
			}
		} catch (SQLException e) {
			logger.error("[NotificationBuilder] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[NotificationBuilder] : Occured Exception." + e);
		} finally {
			try {
				if(resultSet != null) {
					resultSet.close();
				}
				if(query != null) {
					query.close();
				}
				if(connection != null) {
					connection.close(); 
				}
			} catch (SQLException e) {
				logger.error("[NotificationBuilder] : Occured Close SQLException." + e);
			}
		}
		return deviceIDs;
	}
	
	/**
	 * The User carries the message's project id, so the online check is made against that
	 * project's connections.
	 */
	private DeviceIDs getNotifiableDevices(Topic topic, PublishableMessage publishableMessage) {

		String sql = "select USER_ID, DEVICE_TOKEN, OS, OS_VERSION from t_mobile where USER_ID in (select USER_ID from t_topic where TOPIC_TYPE=? and TOPIC_ID=? and ACTIVE='Y') and REGISTER='Y'and ACTIVE='Y'";
		DeviceIDs deviceIDs = new DeviceIDs();
		String messageId = publishableMessage.getData().getMessageId();
		Connection connection = null;
		PreparedStatement query = null;
		ResultSet resultSet = null;
		try {
			connection = notificationHistoryManager.getDbcpService().getConnection();
			logger.debug("[Notification] : Sql = " + sql);
			query = connection.prepareStatement(sql);
			query.setString(1, topic.getType());
			query.setString(2, topic.getId());
			resultSet = query.executeQuery();
			while (resultSet.next()) {
				String userID = resultSet.getString(1);
				User user = new User();
				user.setUserID(userID);
				user.setProjectID(publishableMessage.getData().getProjectID());
				boolean isOnline = connectionManagerService.isOnline(user);
				// A connected user is skipped with a trace line holding the first connection's IP
				// info. No token is added for that user.
				if (isOnline) {
					ConnectionInfo[] connectionInfos = connectionManagerService.getConnectionInfo(user);
					String userIpInfo = connectionInfos[0].getIpInfo().toString();
					logger.trace(String.format("[NotificationBuilder] : %s is online(O). topicType=[%s], topicId=[%s], messageID=[%s] (SessionID = %s)", user.getUserID(), publishableMessage.getMessageType(),  publishableMessage.getMessageId(), messageId, userIpInfo));
					continue;
				}
				String deviceToken = resultSet.getString(2);
				String osnumber = resultSet.getString(3);
				Osname osname = Osname.valueOf(Integer.parseInt(osnumber));
				switch (osname) {
					case iOS:
						deviceIDs.addIosDevice(deviceToken);
						break;
					case Android:
						deviceIDs.addAndroidDevice(deviceToken);
						break;
					default:
						break;
				}
				logger.trace(String.format("[NotificationBuilder] : %s is offline(X). topicType=[%s], topicId=[%s], messageID=[%s] (%s : %s)", user.getUserID(), publishableMessage.getMessageType(),  publishableMessage.getMessageId(), messageId, osname, deviceToken));
			}
		} catch (SQLException e) {
			logger.error("[NotificationBuilder] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[NotificationBuilder] : Occured Exception." + e);
		} finally {
			try {
				if(resultSet != null) {
					resultSet.close();
				}
				if(query != null) {
					query.close();
				}
				if(connection != null) {
					connection.close(); 
				}
			} catch (SQLException e) {
				logger.error("[NotificationBuilder] : Occured Close SQLException." + e);
			}
		}
		return deviceIDs;
	}

	/**
	 * 프로젝트 ID로 조회하여 알림을 수신해야 하는 오프라인 단말 목록을 구한다.
	 */
	private DeviceIDsMultiAppWithProjectID getNotifiableDevicesWithProjectID(Topic topic, PublishableMessage publishableMessage) {

		// The project filter appears twice: once on the topic subscription and once on the mobile
		// row. Parameters 3 and 4 are both bound to the message's project id.
		String sql = "select USER_ID, DEVICE_TOKEN, OS, OS_VERSION, PROJECT_ID, BUNDLE_ID from t_mobile where USER_ID in (select USER_ID from t_topic where TOPIC_TYPE=? and TOPIC_ID=? and ACTIVE='Y' and PROJECT_ID=?) and REGISTER='Y'and ACTIVE='Y'and PROJECT_ID=?";
		DeviceIDsMultiAppWithProjectID deviceIDs = new DeviceIDsMultiAppWithProjectID();
		String messageId = publishableMessage.getData().getMessageId();
		Connection connection = null;
		PreparedStatement query = null;
		ResultSet resultSet = null;
		try {
			connection = notificationHistoryManager.getDbcpService().getConnection();
			logger.debug("[Notification] : Sql = " + sql);
			query = connection.prepareStatement(sql);
			query.setString(1, topic.getType());
			query.setString(2, topic.getId());
			query.setString(3, publishableMessage.getData().getProjectID());
			query.setString(4, publishableMessage.getData().getProjectID());
			resultSet = query.executeQuery();
			
			while (resultSet.next()) {
				String userID = resultSet.getString(1);
				
				User user = new User();
				user.setUserID(userID);
				user.setProjectID(publishableMessage.getData().getProjectID());
				
				boolean isOnline = connectionManagerService.isOnline(user);
				
				if (isOnline) {
					ConnectionInfo[] connectionInfos = connectionManagerService.getConnectionInfo(user);
					String userIpInfo = connectionInfos[0].getIpInfo().toString();
					logger.trace(String.format("[NotificationBuilder] : %s is online(O). projectID=[%s], topicType=[%s], topicId=[%s], messageID=[%s] (SessionID = %s)", user.getUserID(), user.getProjectID(), publishableMessage.getMessageType(),  publishableMessage.getMessageId(), messageId, userIpInfo));
					continue;
				}
				
				String deviceToken = resultSet.getString(2);
				String osnumber = resultSet.getString(3);
				// The project and bundle id come from the matched row and are stored with each
				// token.
				String projectID = resultSet.getString(5);
				String bundleID = resultSet.getString(6);
				Osname osname = Osname.valueOf(Integer.parseInt(osnumber));
                switch(osname){
                case iOS:
                    deviceIDs.addIosDevice(deviceToken, projectID, bundleID);
                    break;
                case Android:
                    deviceIDs.addAndroidDevice(deviceToken, projectID, bundleID);
                    break;
                default:
                    break;
                }
                logger.trace(String.format("[NotificationBuilder] : %s is offline(X). projectID=[%s], topicType=[%s], topicId=[%s], messageID=[%s] (%s : %s)", user.getUserID(), user.getProjectID(), publishableMessage.getMessageType(),  publishableMessage.getMessageId(), messageId, osname, deviceToken));
            }
		} catch (SQLException e) {
			logger.error("[NotificationBuilder] : Occured SQLException." + e);
		} catch (Exception e) {
			logger.error("[NotificationBuilder] : Occured Exception." + e);
		} finally {
			try {
				if(resultSet != null) {
					resultSet.close();
				}
				if(query != null) {
					query.close();
				}
				if(connection != null) {
					connection.close(); 
				}
			} catch (SQLException e) {
				logger.error("[NotificationBuilder] : Occured Close SQLException." + e);
			}
		}
		return deviceIDs;
	}
	
	/**
	 * The three wrapper overloads pass only the payload to the formatter and store the returned
	 * payload back on the same notification object, which they also return.
	 */
	private Notification format(PushMessage pushMessage, Notification notification) {

		NotificationPayload notificationPayload = format(pushMessage, notification.getPayload());
		notification.setPayload(notificationPayload);
		return notification;

	}

	private NotificationMultiAppWithProjectID format(PushMessage pushMessage, NotificationMultiAppWithProjectID notificationMultiAppWithProjectID) {

		NotificationPayload notificationPayload = format(pushMessage, notificationMultiAppWithProjectID.getPayload());
		notificationMultiAppWithProjectID.setPayload(notificationPayload);
		return notificationMultiAppWithProjectID;

	}	
	
	private Notification format(MobileNotification mobileNotification, Notification notification) {
		NotificationPayload notificationPayload = format(mobileNotification, notification.getPayload());
		notification.setPayload(notificationPayload);
		return notification;
	}	
	
	private NotificationPayload format(PushMessage pushMessage, NotificationPayload notificationPayload) {

		// The first format call with no formatter injected installs NotificationFormatterBasicImpl
		// in the field. Later calls, and getFormatter, see that instance.
		if (getFormatter() == null) {
			setFormatter(new NotificationFormatterBasicImpl());
		}
		return getFormatter().format(pushMessage, notificationPayload);
	}
	
	private NotificationPayload format(MobileNotification mobileNotification, NotificationPayload notificationPayload) {
		
		if (getFormatter() == null) {
			setFormatter(new NotificationFormatterBasicImpl());
		}
		return getFormatter().format(mobileNotification, notificationPayload);
	}	
	
	/**
	 * Each platform receives its own duplicate, given only that platform's tokens. The shared
	 * notification, which recordMessageToDb filled with every token, is never queued itself.
	 */
	private void offerToNotifier(DeviceIDs deviceIDs, Notification notification) {

		if (deviceIDs.hasIosDevices()) {
			Notification apnsNotification = notification.duplicate();
			apnsNotification.setDeviceIDs(deviceIDs.getIosDevices());
			
			// 긴급메시지는 큐의 맨 앞에 넣는다
			if(notification.getIsProviderEmergencyMessage())
				getApnsNotifiableQueueService().putFirst(apnsNotification);
			else
				getApnsNotifiableQueueService().put(apnsNotification);
			logger.debug(String.format("[Notification] : Notification offered to Apns Queue. [ topicType = %s, topicID= %s , messageID = %s]", apnsNotification.getTopic().getType(), apnsNotification.getTopic().getId(), apnsNotification.getMessageId()));
		}

		// Android tokens follow the same rule as iOS: an emergency message goes in with putFirst,
		// any other with put, onto the GCM queue.
		if (deviceIDs.hasAndroidDevices()) {
			Notification gcmNotification = notification.duplicate();
			gcmNotification.setDeviceIDs(deviceIDs.getAndroidDevices());
			
			if(notification.getIsProviderEmergencyMessage())
				getGcmNotifiableQueueService().putFirst(gcmNotification);
			else
				getGcmNotifiableQueueService().put(gcmNotification);
			logger.debug(String.format("[Notification] : Notification offered to FCM Queue. [ topicType = %s, topicID= %s , messageID = %s]", gcmNotification.getTopic().getType(), gcmNotification.getTopic().getId(), gcmNotification.getMessageId()));
		}

	}

	/**
	 * 맵의 키와 값을 디버그 로그로 출력한다.
	 * @param hashMap
	 * @param function
	 */
	public void hashMapPrint(Map<String, List> hashMap, String function) {
		String debugMessage = "[Notification Builder]:" + function + " hashMapPrint()" + "\n";
		Set keys = hashMap.keySet();
		Iterator iterator = keys.iterator();
		while(iterator.hasNext()) {
			String hashKey = (String) iterator.next();
			debugMessage += "key:" + hashKey + ", value:" + hashMap.get(hashKey) + "\n";
		}
		logger.debug(String.format("%s", debugMessage));
	}


	/**
	 * 프로젝트 ID별 단말 목록으로 알림을 APNS/FCM 큐에 넣는다.
	 * @param deviceIDs
	 * @param notificationMultiAppWithProjectID
	 */
	private void offerToNotifierMultiAppWithProjectID(DeviceIDsMultiAppWithProjectID deviceIDs, NotificationMultiAppWithProjectID notificationMultiAppWithProjectID) {

		// Mirrors offerToNotifier for the project-scoped types, duplicating once per platform and
		// placing emergency messages with putFirst.
		if (deviceIDs.hasIosDevices()) {
			NotificationMultiAppWithProjectID apnsNotification = notificationMultiAppWithProjectID.duplicate();
			apnsNotification.setDeviceIDs(deviceIDs.getIosDevices());
			
			// 긴급메시지는 큐의 맨 앞에 넣는다
			if(notificationMultiAppWithProjectID.getIsProviderEmergencyMessage())
				getApnsNotifiableQueueService().putFirst(apnsNotification);
			else
				getApnsNotifiableQueueService().put(apnsNotification);
			logger.debug(String.format("[Notification] : Notification offered to Apns Queue. [ topicType = %s, topicID= %s , messageID = %s]", apnsNotification.getTopic().getType(), apnsNotification.getTopic().getId(), apnsNotification.getMessageId()));
		}

		if (deviceIDs.hasAndroidDevices()) {
			NotificationMultiAppWithProjectID gcmNotification = notificationMultiAppWithProjectID.duplicate();
			gcmNotification.setDeviceIDs(deviceIDs.getAndroidDevices());
			
			if(notificationMultiAppWithProjectID.getIsProviderEmergencyMessage())
				getGcmNotifiableQueueService().putFirst(gcmNotification);
			else
				getGcmNotifiableQueueService().put(gcmNotification);
			logger.debug(String.format("[Notification] : Notification offered to FCM Queue. [ topicType = %s, topicID= %s , messageID = %s]", gcmNotification.getTopic().getType(), gcmNotification.getTopic().getId(), gcmNotification.getMessageId()));
		}

	}

	/**
	 * Mutates the notification in place, adding the iOS tokens before the Android ones. The
	 * history manager therefore sees every recipient in one object, written in batches of
	 * insertBatchAtOnceCount.
	 */
	private void recordMessageToDb(Notification notification, Topic topic, DeviceIDs deviceIDs) {
		if (deviceIDs.hasIosDevices()) {
			notification.addDeviceIDs(deviceIDs.getIosDevices());
		}
		if (deviceIDs.hasAndroidDevices()) {
			notification.addDeviceIDs(deviceIDs.getAndroidDevices());
		}
		getNotificationHistoryManager().recordMessageToDb(notification, topic, insertBatchAtOnceCount);
	}

	/**
	 * The same merge for the multi-app types. Each token added here still carries its project and
	 * bundle id.
	 */
	private void recordMessageToDbMultiAppWithProjectID(NotificationMultiAppWithProjectID notificationMultiAppWithProjectID, Topic topic, DeviceIDsMultiAppWithProjectID deviceIDs) {
		if (deviceIDs.hasIosDevices()) {
			notificationMultiAppWithProjectID.addDeviceIDsMultiAppWithProjectID(deviceIDs.getIosDevices());
		}
		if (deviceIDs.hasAndroidDevices()) {
			notificationMultiAppWithProjectID.addDeviceIDsMultiAppWithProjectID(deviceIDs.getAndroidDevices());
		}
		getNotificationHistoryManager().recordMessageToDbMultiAppWithProjectID(notificationMultiAppWithProjectID, topic, insertBatchAtOnceCount);
	}
	
	public LinkedBlockingQueue<PublishableMessage> getNotifiableMessageQueue() {
		return notifiableMessageQueue;
	}

	/**
	 * Stores the queue passed in; provide reads from notificationQueueService, not from this
	 * field.
	 */
	public void setNotifiableMessageQueue(LinkedBlockingQueue<PublishableMessage> notifiableMessageQueue) {
		this.notifiableMessageQueue = notifiableMessageQueue;
	}

	public ConnectionManagerService getConnectionManagerService() {
		return connectionManagerService;
	}

	public void setConnectionManagerService(ConnectionManagerService connectionManagerService) {
		this.connectionManagerService = connectionManagerService;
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

	public NotificationMessageSummarizer getSummarizer() {
		return this.summarizer;
	}
	
	public void setSummarizer(NotificationMessageSummarizer summarizer) {
		this.summarizer = summarizer;
	}
	
	public NotificationFormatter getFormatter() {
		return this.formatter;
	}
	
	/**
	 * Replaces the formatter for every later message. Passing null makes the next format call
	 * install the basic formatter again.
	 */
	public void setFormatter(NotificationFormatter formatter) {
		this.formatter = formatter;
	}

	/**
	 * Returns the source that provide takes every item from. The accessor names end in "Servicee",
	 * so any configuration must use that spelling.
	 */
	public NotificationQueueService getNotificationQueueServicee() {
		return this.notificationQueueService;
	}
	
	public void setNotificationQueueServicee(NotificationQueueService notificationQueueService) {
		this.notificationQueueService = notificationQueueService;
	}
	
	public ApnsNotifiableQueueService getApnsNotifiableQueueService() {
		return this.apnsNotifiableQueueService;
	}
	
	public void setApnsNotifiableQueueService(ApnsNotifiableQueueService apnsNotifiableQueueService) {
		this.apnsNotifiableQueueService = apnsNotifiableQueueService;
	}
	
	public GcmNotifiableQueueService getGcmNotifiableQueueService() {
		return this.gcmNotifiableQueueService;
	}
	
	public void setGcmNotifiableQueueService(GcmNotifiableQueueService gcmNotifiableQueueService) {
		this.gcmNotifiableQueueService = gcmNotifiableQueueService;
	}

	public void setIsMultiAppWithProject(boolean isMultiAppWithProjectID) {
		this.isMultiAppWithProjectID = isMultiAppWithProjectID;
	}
	
	public boolean getIsMultiAppWithProject() {
		return this.isMultiAppWithProjectID;
	}

	public int getInsertBatchAtOnceCount() {
		return insertBatchAtOnceCount;
	}

	/**
	 * The value is stored unchecked and passed as is to the history manager, including zero or
	 * negative numbers.
	 */
	public void setInsertBatchAtOnceCount(int insertBatchAtOnceCount) {
		this.insertBatchAtOnceCount = insertBatchAtOnceCount;
	}
}
