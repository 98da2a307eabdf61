/*
 * Holds a notification for devices grouped under a project ID: a NotificationPayload carrying
 * command, text and topic, plus a device ID list, a device ID map, the action, a message ID and an
 * emergency flag. getPayload creates the payload on first use. setAction, setMessage and setTopic
 * write through to the payload, and getMessage and getTopic read back from it. clone and duplicate
 * copy the payload through its own clone and give the copy a separate device ID map.
 */
package com.talrifen.xpush.service.notification.type;

import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.Topic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationMultiAppWithProjectID implements Notifiable, Cloneable {
	private String projectID;
	private String messageId;

	private Topic topic;

	private Constants.Action action;

	private List<String> deviceIdList;
	
	private HashMap<String, List>  deviceIdMap;

	private NotificationPayload payload;
	
	// Emergency message flag
	private boolean isProviderEmergencyMessage = false;

	public NotificationMultiAppWithProjectID() {
	}

	/**
	 * setAction runs first and, through getPayload, creates the payload that setMessage then
	 * fills. A null action throws NullPointerException. The texts are joined without a separator.
	 */
	public NotificationMultiAppWithProjectID(PublishableMessage publishableMessage) {
		setMessageId(publishableMessage.getData().getMessageId());
		setAction(publishableMessage.getData().getAction());
		setProjectID(publishableMessage.getData().getProjectID());

		String notificationMessage = "";
		for (String message : publishableMessage.getMessages()) {
			notificationMessage = notificationMessage.concat(message);
		}

		setMessage(notificationMessage);
	}
	
	public void setIsProviderEmergencyMessage(boolean value) {
		isProviderEmergencyMessage = value;
	}
	
	public boolean getIsProviderEmergencyMessage() {
		return isProviderEmergencyMessage;
	}

	/**
	 * Reads this.payload directly, so it throws NullPointerException if the payload was never
	 * created. NotificationPayload.clone is shallow, so both payloads share their maps and message
	 * list, and setMessage or setTopic on either shows in both. The device ID list and topic stay
	 * shared too.
	 */
	@Override
	public NotificationMultiAppWithProjectID clone() {
		NotificationMultiAppWithProjectID notificationMultiAppWithProjectID = null;
		NotificationPayload payload = null;

		try {
			payload = this.payload.clone();
			notificationMultiAppWithProjectID = (NotificationMultiAppWithProjectID) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		notificationMultiAppWithProjectID.setPayload(payload);

		// super.clone() shares the map with this instance, so the copy gets its own
		// (shallow) copy, or an empty map when this one has none.
		notificationMultiAppWithProjectID.deviceIdMap = new HashMap<String, List>();
		if(deviceIdMap != null) { 
			notificationMultiAppWithProjectID.deviceIdMap = (HashMap<String, List>) deviceIdMap.clone();
		}

		return notificationMultiAppWithProjectID;
	}

	public NotificationMultiAppWithProjectID duplicate() {
		return clone();
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public Constants.Action getAction() {
		return action;
	}

	public void setAction(Constants.Action action) {
		// The command sent is the action's toString(). A null action throws NullPointerException
		// here, before the field is set.
		getPayload().setCommand(action.toString());
		this.action = action;
	}

	public void setProjectID(String projectID) {
		this.projectID=projectID;

	}
	public String getProjectID() {
		return this.projectID;
	}

	/**
	 * Adds to the device ID list, which is separate from the map that getDeviceIDs returns.
	 */
	public boolean addDeviceID(String deviceId) {
		return getDeviceIdList().add(deviceId);
	}

	public boolean addDeviceIDs(String[] deviceId) {
		return getDeviceIdList().addAll(Arrays.asList(deviceId));
	}

	
	/**
	 * Merges into the map, creating it on first use. A key already present has its old list
	 * replaced.
	 */
	public void addDeviceIDsMultiAppWithProjectID(Map deviceId) {
		if (deviceIdMap == null) {
			deviceIdMap = new HashMap<String, List>();
		}
		deviceIdMap.putAll(deviceId) ;
	}
	
	/**
	 * Returns the live map, or null if none has been set, merged or created by clone.
	 */
	public Map getDeviceIDs() {
		return getDeviceIdMap();
	}

	/**
	 * Replaces the contents rather than the map, so holders of the map from getDeviceIDs see the
	 * new entries. A null argument throws NullPointerException after the clear.
	 */
	public void setDeviceIDs(Map deviceIDsMap) {
		if (deviceIdMap == null) {
			deviceIdMap = new HashMap<String, List>();
		}
		deviceIdMap.clear();

		deviceIdMap.putAll(deviceIDsMap);
	}

	
	@Override
	public String getMessage() {
		return getPayload().getMessage();
	}

	@Override
	public void setMessage(String message) {
		getPayload().setMessage(message);
	}

	@Override
	public NotificationPayload getPayload() {
		if (payload == null) {
			payload = new NotificationPayload();
		}

		return payload;
	}

	@Override
	public void setPayload(NotificationPayload payload) {
		this.payload = payload;
	}

	public List<String> getDeviceIdList() {
		if (deviceIdList == null) {
			deviceIdList = new ArrayList<String>();
		}

		return deviceIdList;
	}

	public void setDeviceIdList(List<String> deviceIdList) {
		this.deviceIdList = deviceIdList;
	}

	/**
	 * Builds a new Topic on each call from the payload's topicType and topicId params, not from
	 * the topic field. Both parts are null until setTopic has run.
	 */
	public Topic getTopic() {
		String type = getPayload().getParam(NotificationPayload.TOPIC_TYPE);
	    String id = getPayload().getParam(NotificationPayload.TOPIC_ID);
	    
	    return new Topic(type, id);
	}

	/**
	 * The field feeds equals, hashCode and toString, and the parts become payload params. On a
	 * fresh payload nParam goes from 0 to 2, and a second setTopic keeps it at 2 because the keys
	 * already exist. A null type or ID throws NullPointerException.
	 */
	public void setTopic(Topic topic) {
		this.topic = topic;
		
		getPayload().addParam(NotificationPayload.TOPIC_TYPE, topic.getType());
		getPayload().addParam(NotificationPayload.TOPIC_ID, topic.getId());
	}

	/**
	 * Project ID, device ID map and emergency flag play no part in hashCode or equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((action == null) ? 0 : action.hashCode());
		result = prime * result + ((deviceIdList == null) ? 0 : deviceIdList.hashCode());
		result = prime * result + ((messageId == null) ? 0 : messageId.hashCode());

		result = prime * result + ((payload == null) ? 0 : payload.hashCode());
		result = prime * result + ((topic == null) ? 0 : topic.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NotificationMultiAppWithProjectID other = (NotificationMultiAppWithProjectID) obj;
		if (action != other.action)
			return false;
		if (deviceIdList == null) {
			if (other.deviceIdList != null)
				return false;
		} else if (!deviceIdList.equals(other.deviceIdList))
			return false;
		if (messageId == null) {
			if (other.messageId != null)
				return false;
		} else if (!messageId.equals(other.messageId))
			return false;

		if (payload == null) {
			if (other.payload != null)
				return false;
		} else if (!payload.equals(other.payload))
			return false;
		if (topic == null) {
			if (other.topic != null)
				return false;
		} else if (!topic.equals(other.topic))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Notification [messageId=" + messageId + ", topic=" + topic + ", action=" + action + ", payload=" + payload + "]";
	}

	public Map getDeviceIdMap() {
		return deviceIdMap;
	}
}
