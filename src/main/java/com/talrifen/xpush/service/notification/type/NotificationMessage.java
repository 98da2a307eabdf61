/*
 * Holds one push notification for delivery: target devices and device IDs, a platform payload that
 * setData limits to a javapns Payload or a GCM Message, the text, a lazily created Topic, a
 * message ID and the alert parts. A PublishableMessage can seed the topic, the message ID and the
 * joined message texts. duplicate makes a new instance carrying only message and data. clone
 * copies every field and gives the copy its own growable device lists. Equality and hash code
 * depend on data alone.
 */
package com.talrifen.xpush.service.notification.type;

import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.google.android.gcm.server.Message;
import com.talrifen.xpush.message.Topic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javapns.notification.Payload;

import org.json.JSONObject;

public class NotificationMessage implements Cloneable {
	private List<Device> devices;
	private List<String> deviceIDs;
	private Object data;
	private String message;
	private Topic topic;
	private String messageId;
	

	// APN alert body parts
	private String prefix;
	private String postfix;
	private List<String> paramList;
	private JSONObject jsonData;

	public NotificationMessage() {
	}

	/**
	 * The topic type and ID go into a Topic that getTopic creates on first use. The texts are
	 * joined with no separator, so ["Hel", "lo"] becomes "Hello", and an empty list gives an empty
	 * string.
	 */
	public NotificationMessage(PublishableMessage publishableMessage) {
		setTopicType(publishableMessage.getData().getTopicType());
		setTopicId(publishableMessage.getData().getTopicId());
		setMessageId(publishableMessage.getData().getMessageId());

		String messages = "";
		for (String message : publishableMessage.getMessages()) {
			messages = messages.concat(message);
		}
		setMessage(messages);
	}
	
	/**
	 * Only message and data reach the new instance; devices, device IDs, topic, message ID and the
	 * alert parts stay unset. The null check skips setData, which would throw on null.
	 */
	public static final NotificationMessage duplicate(NotificationMessage notification) {
		NotificationMessage newNotification = new NotificationMessage();
		
		newNotification.setMessage(notification.getMessage());
		
		if (notification.getData() != null) {
			newNotification.setData(notification.getData());
		}
		
		return newNotification;
	}

	/**
	 * Gives the same result as the static duplicate, taken from this instance.
	 */
	public NotificationMessage duplicate() {
		NotificationMessage newNotification = new NotificationMessage();
		
		newNotification.setMessage(this.getMessage());
		
		if (this.getData() != null) {
			newNotification.setData(this.getData());
		}
		
		return newNotification;
	}

	@Override
	 public NotificationMessage clone() {
		NotificationMessage notification = null;

		try {
			// super.clone() shares every field with this instance; the device lists are then
			// copied into growable lists of the copy's own.
			notification = (NotificationMessage) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		// Requires devices, device IDs and data to be set: both list copies dereference their
		// lists and setData throws on null.
		notification.deviceIDs = new ArrayList<String>(this.deviceIDs);
		notification.devices = new ArrayList<Device>(this.devices);
		// The Topic object stays shared, so setTopicType or setTopicId on the copy also changes
		// this instance.
		notification.setData(this.getData());

		return notification;
	}

	public boolean addDevice(Device device) {
		if (devices == null) {
			devices = new ArrayList<Device>();
		}

		return devices.add(device);
	}

	public boolean addDevices(Device[] devices) {
		if (this.devices == null) {
			this.devices = new ArrayList<Device>();
		}

		return this.devices.addAll(Arrays.asList(devices));
	}

	/**
	 * Throws NullPointerException until a device has been added or set.
	 */
	public Device[] getDevices() {
		return devices.toArray(new Device[0]);
	}

	/**
	 * Arrays.asList gives a fixed-size list backed by the array, so a later addDevice or
	 * addDevices on this instance throws UnsupportedOperationException.
	 */
	public void setDevices(Device[] devices) {
		this.devices = Arrays.asList(devices);
	}

	public boolean addDeviceID(String deviceId) {
		if (deviceIDs == null) {
			deviceIDs = new ArrayList<String>();
		}

		return deviceIDs.add(deviceId);
	}

	public String[] getDeviceIDs() {
		return deviceIDs.toArray(new String[0]);
	}

	/**
	 * Uses the same fixed-size list as setDevices, so a later addDeviceID throws
	 * UnsupportedOperationException.
	 */
	public void setDeviceIDs(String[] deviceIDs) {
		this.deviceIDs = Arrays.asList(deviceIDs);
	}

	public Object getData() {
		return data;
	}

	/**
	 * Anything other than a javapns Payload or GCM Message throws IllegalArgumentException, and so
	 * does null.
	 */
	public void setData(Object data) {
		if (!(data instanceof Payload) && !(data instanceof Message)) {
			throw new IllegalArgumentException("");
		}
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPostfix() {
		return postfix;
	}

	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}

	public boolean addParam(String parameter) {
		if (paramList == null)
			paramList = new ArrayList<String>();
		
		return paramList.add(parameter);
	}

	public List<String> getParamList() {
		return paramList;
	}

	public void setParamList(List<String> paramList) {
		this.paramList = paramList;
	}
	
	/**
	 * Both removeParam forms throw NullPointerException if no parameter list was ever added or
	 * set.
	 */
	public String removeParam(int index) {
		return paramList.remove(index);
	}
	
	public boolean removeParam(Object param) {
		return paramList.remove(param);
	}

	public JSONObject getJsonData() {
		return jsonData;
	}

	public void setJsonData(JSONObject jsonData) {
		this.jsonData = jsonData;
	}

	/**
	 * Matches equals: two messages with the same data are equal whatever their devices, text or
	 * topic.
	 */
	@Override
	public int hashCode() {
		return (data == null) ? 0 : data.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NotificationMessage other = (NotificationMessage) obj;
		if (data == null) {
			if (other.data != null)
				return false;
		} else if (!data.equals(other.data))
			return false;
		return true;
	}

	/**
	 * Because the Topic is created on first use, the topic type and ID accessors never see null,
	 * even after setTopic(null).
	 */
	public Topic getTopic() {
		if (this.topic == null) {
			this.topic = new Topic();
		}
		
		return topic;
	}
	
	public void setTopic(Topic topic) {
		this.topic = topic;
	}
	
	public String getTopicType() {
		return getTopic().getType();
	}
	
	public void setTopicType(String topicType) {
		getTopic().setType(topicType);
	}
	
	public String getTopicId() {
		return getTopic().getId();
	}
	
	public void setTopicId(String topicId) {
		getTopic().setId(topicId);
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
}
