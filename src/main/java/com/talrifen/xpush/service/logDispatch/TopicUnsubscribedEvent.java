/*
 * Parses a topic-unsubscribed log line into client id, message type and message id, and compares
 * events by all three. parseLog searches the same line with two separate patterns and assigns
 * fields only when their pattern matches. Unmatched fields stay null, or keep values from an
 * earlier call on the same instance.
 */
package com.talrifen.xpush.service.logDispatch;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicUnsubscribedEvent extends LogEvent
{
	public static final String TYPE = "topicUnsubscribed";
	public static final String SEARCH_KEY = "topic unsubscribed";
	
	private String messageType = null;
	private String messageId = null;
	
	private String clientId = null;
		
	public String getClientId(){return clientId;}	
	public void setClientId(String clientId){ this.clientId = clientId;}
	
	public String getMessageType(){return messageType;}	
	public void setMessageType(String messageType){ this.messageType = messageType;}
	
	public String getMessageId(){return messageId;}	
	public void setMessageId(String messageId){ this.messageId = messageId;}
	
	/**
	 * Only the '(type,id)' form is read: 'topic unsubscribed (A,b)' gives A and b, '(A, b)' keeps
	 * the space in ' b', and text with no comma before ')' leaves both fields null.
	 */
	String regexForMessageTypeAndId = "topic unsubscribed \\(([^,)]*),([^)]*)\\)";
	Pattern patternForMessageTypeAndId = Pattern.compile(regexForMessageTypeAndId);
	/**
	 * Greedy like the subscribed pattern: clientId gets everything between 'publisher(' and the
	 * last ') : ' in the line.
	 */
	String regexForClientId = "publisher\\((.*)\\) : ";
	Pattern patternForClientId = Pattern.compile(regexForClientId);

	Matcher matcher = null;
	
	public void parseLog(String log)
	{
		// ###PublishServiceImpl.java(168)] [nioEventLoopGroup-2-2] topic subscribed (RMI_CONNECTION,rmigrid) : publisher(4148, L0:0:0:0:0:0:0:1)
		matcher = patternForMessageTypeAndId.matcher(log);
		if(matcher.find())
		{
			this.messageType = matcher.group(1);
			this.messageId = matcher.group(2);
		}
		
		matcher = patternForClientId.matcher(log);
		if(matcher.find())
		{
			this.clientId = matcher.group(1);
		}
	}
	
	public String toString()
	{
		return "topic unsubscribed. clientId=" + clientId + ", messageType=" + messageType + ", messageId=" + messageId;
	}
	
	public boolean equals(Object object)
	{
		if(!(object instanceof TopicUnsubscribedEvent))
		{
			return false;
		}
		
		TopicUnsubscribedEvent event = (TopicUnsubscribedEvent)object;
		if(!Objects.equals(this.clientId, event.clientId))
		{
			return false;
		}
		
		if(!Objects.equals(this.messageType, event.messageType))
		{
			return false;
		}
		
		if(!Objects.equals(this.messageId, event.messageId))
		{
			return false;
		}
		
		return true;
	}
}
