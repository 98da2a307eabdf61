/*
 * Contract for a reply message exposing its topic and a settable message id.
 */
package com.talrifen.xpush.fw.service.provider;

import com.talrifen.xpush.message.Topic;

public interface ResponsePushMessage 
{
	public Topic getTopic();
	public String getMessageId();
	
	public void setMessageId(String messageId);
}
