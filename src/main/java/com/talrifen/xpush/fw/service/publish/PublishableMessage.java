/*
 * Wraps one XPMessageData so it can be published and timed. Each constructor fills the data from a
 * different source: nothing, existing data, a topic plus a string list, or a PushMessage. The
 * string-list and PushMessage paths compile the data once all content is in. Accessors pass the
 * message type and id through to the data's topic type and topic id, and pass field lists straight
 * through. Two timestamps serve TimeCheckable, and two debug strings are built from the data once
 * and then cached.
 */
package com.talrifen.xpush.fw.service.publish;

import com.talrifen.xpush.fw.service.monitor.TimeCheckable;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.message.XPMessageData;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class PublishableMessage implements Publishable, TimeCheckable {
	private XPMessageData data;

	/**
	 * Starts with empty data and compiles nothing here, so compile() is left to the caller once
	 * content is set.
	 */
	public PublishableMessage() {
		data = new XPMessageData();
	}

	/**
	 * @param aData the message data to wrap
	 */
	public PublishableMessage(XPMessageData aData) {
		// Keeps the given instance rather than copying it, so changes made through this wrapper
		// are visible to every holder of aData.
		data = aData;
	}

	/**
	 * @param aTopicType
	 * @param aTopicId
	 * @param aMessageList
	 */
	public PublishableMessage(String aTopicType, String aTopicId,
			List<String> aMessageList) {
		data = new XPMessageData();
		data.setTopic(aTopicType, aTopicId);

		// Each string becomes one message of the data, in list order; a null list throws
		// NullPointerException at this loop.
		for (String aMessage : aMessageList) {
			data.addMessage(aMessage);
		}
		data.compile();
	}
	public PublishableMessage(PushMessage pushMessage) {
		data = new XPMessageData();
		// A null PushMessage leaves the data empty and uncompiled instead of failing.
		if(pushMessage == null)
			return;
		// Action and project id are set only when present, so otherwise the data keeps its own
		// defaults.
		if(pushMessage.getActionType() != null){
			data.setAction(pushMessage.getActionType());
		}
		if(pushMessage.getProjectID() != null){
			data.setProjectID(pushMessage.getProjectID());
		}
		data.setIsEmergencyMessage(pushMessage.getEmergencyMessage());
		data.setExpirationDate(pushMessage.getAvailablePeriod());
		data.setTopic(pushMessage.getTopicType(), pushMessage.getTopicId());
		for(byte[] message : pushMessage.getValueBytesList()) {
			try {
				// Each byte array is decoded with the message's charset name. If that name is
				// unsupported, this field is dropped and the stack trace printed, and the
				// remaining fields are still added.
				data.addField(new String(message,pushMessage.getCharsetName()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Compiling only after the loop means the compiled form covers every field that was
		// decoded.
		data.compile();
	}

	public XPMessageData getData() {
		return data;
	}

	public void setMessageType(String aMessageType) {
		data.setTopicType(aMessageType);
	}

	public String getMessageType() {
		return data.getTopicType();
	}

	public void setMessageId(String aMessageId) {
		data.setTopicId(aMessageId);
	}

	public String getMessageId() {
		return data.getTopicId();
	}


	/**
	 * @param aMessages
	 */
	public void setMessages(List<String> aMessages) {
		data.setFields(aMessages);

	}

	public List<String> getMessages() {
		return data.getFields();
	}
	/**
	 * @param aMessages
	 */
	public void setByteMessages(List<byte[]> aMessages) {
		data.setByteFields(aMessages);
	}
	
	public List<byte[]> getByteMessages() {
		return data.getByteFields();
	}


	private long startTime;

	/**
	 * @see TimeCheckable#startTimeCheck()
	 */
	public void startTimeCheck() {
		startTime = System.currentTimeMillis();
	}

	private long endTime;

	/**
	 * @see TimeCheckable#finishTimeCheck()
	 */
	public void finishTimeCheck() {
		endTime = System.currentTimeMillis();
	}

	/**
	 * @see TimeCheckable#getCheckedTime()
	 */
	public long getCheckedTime() {
		// An unfinished check is closed at the time of this call, and that end time is kept. For
		// example, a start at 1000 and a first read at 1250 gives 250, and later reads also give
		// 250. If startTimeCheck was never called, startTime is zero and the result is the current
		// epoch time in milliseconds.
		if (endTime == 0) {
			finishTimeCheck();
		}
		return (endTime - startTime);
	}

	public PublishableMessage duplicate() {
		// Only the data is duplicated, so the copy starts with zero start and end times and empty
		// debug strings.
		return new PublishableMessage(this.data.duplicate());
	}

	/**
	 * compiles message data
	 */
	public void compile() {
		data.compile();
	}

	public void update() {
		data.update();
	}

	public void reset() {
		data.reset();
	}

    private String newDebugString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[ ").append("ProjectID=").append(data.getProjectID());
        sb.append(", messageId=").append(data.getMessageId());
        sb.append(", Action=").append(data.getActionString(data.getAction()));
        sb.append(", TopicType=").append(data.getTopicType());
        sb.append(", TopicId=").append(data.getTopicId());
        sb.append(", IsEmergencyMessage=").append(data.getIsEmergencyMessage());
        sb.append(", values=(");
        for (int j = 0; j < data.getFields().size(); j++) {
            if (j != 0) {
                sb.append(", ");
            }
            sb.append("'");
            sb.append(data.getFields().get(j));
            sb.append("'");
        }
        sb.append(")").append(" ]");
        return sb.toString();
    }

    private String newDebugString2() {
        StringBuffer sb = new StringBuffer();
        sb.append("[ ").append("Ation=").append(data.getActionString(data.getAction()));
        sb.append(", isRuntime=").append(data.getIsRuntime());
        sb.append(", TopicType=").append(data.getTopicType());
        sb.append(", TopicId=").append(data.getTopicId());
        sb.append(", MessageId=").append(data.getMessageId());
        sb.append(", isEmergency=").append(data.getIsEmergencyMessage());
        sb.append(", values=(");
        for (int j = 0; j < data.getFields().size(); j++) {
            if (j != 0) {
                sb.append(", ");
            }
            sb.append("'");
            sb.append(data.getFields().get(j));
            sb.append("'");
        }
        sb.append(")").append(" ]");
        
        return sb.toString();
    }

    private String debugString = new String();

    public String getDebugString() {
        synchronized (debugString) {
            // The first call builds the text, which always begins with "[ ", so its length is
            // non-zero afterwards. Later calls return this cached text even if the data has
            // changed since.
            if (debugString.length() > 0) {
                // Do nothing
            } else {
                debugString = newDebugString();
            }
        }
        return debugString;
    }

    private String debugString2 = new String();

    public String getDebugString2() {
      synchronized (debugString2) {
          // Caches the same way as getDebugString, in a separate field, so the two forms are
          // cached independently.
          if (debugString2.length() > 0) {
              // Do nothing
          } else {
          	debugString2 = newDebugString2();
          }
      }
      return debugString2;
  }
}
