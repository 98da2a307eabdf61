/*
 * Groups PublishableMessage instances that share one message type and message id, so they can be
 * published and timed as a unit. While the type and id are still null, the first accepted message
 * fixes them, and later additions with a different value are ignored; the setters can preset these
 * filters. Duplicating copies each contained message as well as the timing fields. The debug
 * string lists each message's string fields in its own brackets.
 */
package com.talrifen.xpush.fw.service.publish;

import com.talrifen.xpush.fw.service.monitor.TimeCheckable;

import java.util.ArrayList;
import java.util.List;

public class PublishableMessageSet implements Publishable, TimeCheckable {

	protected List<PublishableMessage> messages;

	protected String messageType;

	protected String messageId;

	public PublishableMessageSet() {
		messages = new ArrayList<PublishableMessage>();
	}

	/**
	 * @param publishableMessages
	 */
	public void addMessage(PublishableMessage publishableMessages[]) {
		// A null array is ignored, and null entries inside it are skipped by the single-message
		// add.
		if (publishableMessages == null) {
			return;
		}

		for (int i = 0; i < publishableMessages.length; i++) {
			addMessage(publishableMessages[i]);
		}
	}

	/**
	 * @param publishableMessage
	 */
	public void addMessage(PublishableMessage publishableMessage) {
		if (publishableMessage == null) {
			return;
		}
		
		// A message is dropped when a type or id is already set and differs. For example, after
		// adding type "T" id "1", adding "T"/"2" is skipped while "T"/"1" is kept. Because equals
		// runs on the set's value, a message with a null type is dropped once the set has a type.
		if (messageType != null && messageType.equals(publishableMessage.getMessageType()) == false) {
			return;
		}
		if (messageId != null && messageId.equals(publishableMessage.getMessageId()) == false) {
			return;
		}
		// These assignments only change a null value, since a non-null one already equals the
		// message's value at this point.
		this.messageType = publishableMessage.getMessageType();
		this.messageId = publishableMessage.getMessageId();

		messages.add(publishableMessage);
	}

	public PublishableMessage[] getPublishableMessages() {
		
		// Builds a new array on each call holding the same message objects, so changing the array
		// does not alter the set.
		PublishableMessage[] publishableMessages = new PublishableMessage[messages.size()];
		
		for (int i = 0; i < publishableMessages.length; i++) {
			publishableMessages[i] = messages.get(i);
		}
		
		return publishableMessages;
	}

	public PublishableMessageSet duplicate() {
		PublishableMessageSet messageSet = new PublishableMessageSet();
		messageSet.messageType = this.messageType;
		messageSet.messageId = this.messageId;
		for (PublishableMessage message : messages) {
			// Each message is copied through its own duplicate() instead of being shared with the
			// copy.
			PublishableMessage newMessage = message.duplicate();
			messageSet.messages.add(newMessage);
		}
		// Timing is carried into the copy, unlike PublishableMessage.duplicate.
		messageSet.startTime = this.startTime;
		messageSet.endTime = this.endTime;
		return messageSet;
	}

	public int size() {
		return this.messages.size();
	}

	/**
	 * @see Publishable#setMessageId(String)
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * @see Publishable#getMessageId()
	 */
	public String getMessageId() {
		return messageId;
	}

	/**
	 * @see Publishable#setMessageType(java.lang.String)
	 */
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	/**
	 * @see Publishable#getMessageType()
	 */
	public String getMessageType() {
		return messageType;
	}

    private String newDebugString() {
        StringBuffer sb = new StringBuffer();
        sb.append("messageType=").append(messageType);
        sb.append(", messageId=").append(messageId);
        sb.append(", values = ");

        for (int i = 0; i < messages.size(); i++) {
            if (i != 0) {
                sb.append(", ");
            }
            
            PublishableMessage publishableMessage = messages.get(i);
            List<String> tmpMessages = publishableMessage.getMessages();
            
            sb.append("[");
            for (int j = 0; j < tmpMessages.size(); j++) {
                if (j != 0) {
                    sb.append(", ");
                }
                sb.append("'").append(tmpMessages.get(j)).append("'");
            }
            sb.append("]");
        }        
        
        return sb.toString();
    }

    private String debugString = new String();

    public String getDebugString() {
        synchronized (debugString) {
            // Built on the first call; since the text always begins with "messageType=", it stays
            // cached and later additions are not reflected.
            if (debugString.length() > 0) {
                // Do nothing
            } else {
                debugString = newDebugString();
            }
        }
        return debugString;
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
		// Works as in PublishableMessage: an unfinished check closes at the first read, and the
		// result stays fixed after that.
		if (endTime == 0) {
			finishTimeCheck();
		}
		return (endTime - startTime);
	}
}
