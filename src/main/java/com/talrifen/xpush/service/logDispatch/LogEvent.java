/*
 * Base type for parsed log events, carrying public type and values fields and requiring each
 * subclass to define toString.
 */
package com.talrifen.xpush.service.logDispatch;

public abstract class LogEvent
{
	public static class TYPE
	{
		public static final String TOPIC_SUBSCRIBED = "topic subscribed";
		public static final String TOPIC_UNSUBSCRIBED = "topic unsubscribed";
	}
	
	public String type = null;
	public String[] values = null;
	
	public abstract String toString();
}
