package com.talrifen.xpush.fw.service.provider;

import com.talrifen.xpush.message.Topic;

/**
 * One message of a provider's push response: the topic it was sent to and, for RELI and OMNT,
 * the message id the server gave it.
 */
public class ResponsePushMessageImpl implements ResponsePushMessage
{
	private Topic topic;
	private String messageId;
	
	/**
	 * Each response message carries one topic; a later call replaces it.
	 */
	public void addTopic(String topicType, String topicId)
	{
		this.topic = new Topic(topicType, topicId);
	}
	
	public Topic getTopic()
	{
		return topic;
	}
	
	public String getMessageId()
	{
		return messageId;
	}
	
	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}
}
