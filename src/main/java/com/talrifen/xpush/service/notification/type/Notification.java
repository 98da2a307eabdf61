/*
 * Models a push notification whose message text, command and topic all live in a lazily created
 * NotificationPayload, with the target devices kept in a separate list. setMessage, setAction and
 * setTopic write through to the payload, and getMessage and getTopic read back from it, so
 * replacing the payload with setPayload changes what they return. The PublishableMessage
 * constructor fills the id, action and text from a published message. clone makes a copy with its
 * own payload and device list.
 */
package com.talrifen.xpush.service.notification.type;

import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.Topic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Notification implements Notifiable ,Cloneable
{
	private String messageId;
	private Topic topic;
	private Constants.Action action;
	private String device;
	/**
	 * Null unless the PublishableMessage constructor or setMapApnsidDevice fills it; clone shares
	 * the same map with the copy.
	 */
	private ConcurrentHashMap mapApnsidDevice = null; 

	private List<String> deviceIdList;
	private NotificationPayload payload;

	private boolean isProviderEmergencyMessage = false;

	/**
	 * Leaves mapApnsidDevice null, unlike the PublishableMessage constructor.
	 */
	public Notification()
	{
	}

	public void setDevice(String device)
	{
		this.device = device;
	}
	
	public String getDevice()
	{
		return this.device;
	}
	
	public void setMapApnsidDevice(ConcurrentHashMap mapApnsidDevice)
	{
		this.mapApnsidDevice = mapApnsidDevice;
	}
	
	public ConcurrentHashMap getMapApnsidDevice()
	{
		return this.mapApnsidDevice;
	}
	
	public Notification(PublishableMessage publishableMessage)
	{
		setMessageId(publishableMessage.getData().getMessageId());
		setAction(publishableMessage.getData().getAction());

		// Parts are joined with no separator, so ["Hel", "lo"] becomes "Hello".
		String notificationMessage = "";
		for (String message : publishableMessage.getMessages())
			notificationMessage = notificationMessage.concat(message);

		setMessage(notificationMessage);
		this.mapApnsidDevice = new ConcurrentHashMap(); 
	}

	public void setIsProviderEmergencyMessage(boolean value)
	{
		isProviderEmergencyMessage = value;
	}

	public boolean getIsProviderEmergencyMessage()
	{
		return isProviderEmergencyMessage;
	}

	@Override
	public Notification clone()
	{
		Notification notification = null;
		NotificationPayload payload = null;

		try
		{
			// The payload is cloned first; super.clone then makes a shallow copy that still shares
			// topic, device and mapApnsidDevice with this notification.
			payload = this.payload.clone();

			notification = (Notification)super.clone();

		}
		catch (CloneNotSupportedException e1)
		{
			e1.printStackTrace();
		}

		// The copy gets its own growable device list, so addDeviceID on it leaves this list as is.
		notification.setDeviceIdList(new ArrayList<String>(getDeviceIdList()));
		notification.setPayload(payload);

		return notification;
	}

	public Notification duplicate()
	{
		return clone();
	}

	public String getMessageId()
	{
		return messageId;
	}

	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}

	public Constants.Action getAction()
	{
		return action;
	}

	public void setAction(Constants.Action action)
	{
		// Writes the command before storing the field; a null action throws NullPointerException
		// from toString.
		getPayload().setCommand(action.toString());
		this.action = action;
	}

	public boolean addDeviceID(String deviceId)
	{
		return getDeviceIdList().add(deviceId);
	}

	public boolean addDeviceIDs(String[] deviceId)
	{
		return getDeviceIdList().addAll(Arrays.asList(deviceId));
	}

	public String[] getDeviceIDs()
	{
		return getDeviceIdList().toArray(new String[getDeviceIdList().size()]);
	}

	public void setDeviceIDs(String[] deviceIDs)
	{
		// Arrays.asList gives a fixed-size list backed by the array, so a later addDeviceID throws
		// UnsupportedOperationException, and writes to the array show up in the list.
		setDeviceIdList(Arrays.asList(deviceIDs));
	}

	public String getMessage()
	{
		return getPayload().getMessage();
	}

	public void setMessage(String message)
	{
		getPayload().setMessage(message);
	}

	public NotificationPayload getPayload()
	{
		if (payload == null)
			payload = new NotificationPayload();
		return payload;
	}

	public void setPayload(NotificationPayload payload)
	{
		this.payload = payload;
	}

	public List<String> getDeviceIdList()
	{
		if (deviceIdList == null)
			deviceIdList = new ArrayList<String>();
		return deviceIdList;
	}

	public void setDeviceIdList(List<String> deviceIdList)
	{
		this.deviceIdList = deviceIdList;
	}

	/**
	 * Builds a new Topic from the payload's topicType and topicId params rather than returning the
	 * topic field, which equals and hashCode use.
	 */
	public Topic getTopic()
	{
		String type = getPayload().getParam("topicType");
		String id = getPayload().getParam("topicId");

		return new Topic(type, id);
	}

	public void setTopic(Topic topic)
	{
		this.topic = topic;

		getPayload().addParam("topicType", topic.getType());
		getPayload().addParam("topicId", topic.getId());
	}

	/**
	 * Reads fields directly, so a payload or device list never created by a getter counts as null
	 * and differs from an empty one; device, mapApnsidDevice and the emergency flag are not
	 * included.
	 */
	@Override
	public int hashCode()
	{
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
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Notification other = (Notification)obj;
		if (action != other.action)
			return false;
		if (deviceIdList == null)
		{
			if (other.deviceIdList != null)
				return false;
		}
		else if (!deviceIdList.equals(other.deviceIdList))
			return false;
		if (messageId == null)
		{
			if (other.messageId != null)
				return false;
		}
		else if (!messageId.equals(other.messageId))
			return false;
		if (payload == null)
		{
			if (other.payload != null)
				return false;
		}
		else if (!payload.equals(other.payload))
			return false;
		if (topic == null)
		{
			if (other.topic != null)
				return false;
		}
		else if (!topic.equals(other.topic))
			return false;

		return true;
	}

	@Override
	public String toString()
	{
		// Device ids are not printed.
		return "Notification [messageId=" + messageId + ", topic=" + topic + ", action=" + action + ", payload=" + payload + "]";
	}

}
