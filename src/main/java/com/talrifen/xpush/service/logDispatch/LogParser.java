/*
 * Classifies a log line by checking the SEARCH_KEY of the subscribed, unsubscribed and closed
 * events in that order, and lets the first match parse the line; a null line or one with no key
 * yields null.
 */
package com.talrifen.xpush.service.logDispatch;

public class LogParser
{
	public static LogEvent ParseLogIntoLogEvent(String log)
	{
		if(log == null)
		{
			return null;
		}
		else if(log.indexOf(TopicSubscribedEvent.SEARCH_KEY) >= 0)
		{
			TopicSubscribedEvent event = new TopicSubscribedEvent();
			event.parseLog(log);
			return event;
		}
		else if(log.indexOf(TopicUnsubscribedEvent.SEARCH_KEY) >= 0)
		{
			TopicUnsubscribedEvent event = new TopicUnsubscribedEvent();
			event.parseLog(log);
			return event;
		}
		else if(log.indexOf(ClosedEvent.SEARCH_KEY) >= 0)
		{
			ClosedEvent event = new ClosedEvent();
			event.parseLog(log);
			return event;
		}
		else
		{
			return null;
		}
	}
}
