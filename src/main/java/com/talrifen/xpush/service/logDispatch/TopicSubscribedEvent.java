/*
 * Parses a topic-subscribed log line into client id, message type and message id, and compares
 * events by those three values. parseLog runs two independent regex searches on the same line and
 * stores captured groups only when their pattern matches. Fields with no match stay null, or keep
 * values from an earlier call on the same instance.
 */
package com.talrifen.xpush.service.logDispatch;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicSubscribedEvent extends LogEvent
{
	public static final String TYPE = "topicSubscribed";
	public static final String SEARCH_KEY = "topic subscribed";
	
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
	 * Groups 1 and 2 become messageType and messageId. Both stay null when nothing matches. Reads
	 * "(type,id)" and the labelled "( ..., topic Type = type, topic Ids = [id, ...])" the protocols
	 * write.
	 */
	String regexForMessageTypeAndId = "topic subscribed \\((?:.*topic Type = )?([^,]*), ?(?:topic Ids = \\[)?([^)\\]]*)\\]?\\)";
	/**
	 * For 'topic subscribed (RMI_CONNECTION,rmigrid)' the optional labels are skipped, group 1
	 * stops at the comma as RMI_CONNECTION and group 2 stops at the closing parenthesis as
	 * rmigrid.
	 */
	Pattern patternForMessageTypeAndId = Pattern.compile(regexForMessageTypeAndId);
	/**
	 * The greedy group runs to the last ') : ' in the line, so the whole parenthesised text is
	 * kept: 'publisher(1, L0:0:0:0:0:0:0:1) : ' gives '1, L0:0:0:0:0:0:0:1', not the '1' that
	 * ClosedEvent extracts.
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
		
		// ###Transmission.java(446)] [nioEventLoopGroup-158-2] closed publisher(1, L0:0:0:0:0:0:0:1) : connection closed.
		matcher = patternForClientId.matcher(log);
		if(matcher.find())
		{
			this.clientId = matcher.group(1);
		}
	}
	
	public String toString()
	{
		return "topic subscribed. clientId=" + clientId + ", messageType=" + messageType + ", messageId=" + messageId;
	}
	
	/**
	 * All three fields must be equal.
	 */
	public boolean equals(Object object)
	{
		// Objects.equals makes a null field equal only to null; because the check uses instanceof,
		// a subclass instance can also compare equal.
		if(!(object instanceof TopicSubscribedEvent))
		{
			return false;
		}
		
		TopicSubscribedEvent event = (TopicSubscribedEvent)object;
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
