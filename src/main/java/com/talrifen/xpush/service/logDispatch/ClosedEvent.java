package com.talrifen.xpush.service.logDispatch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Event for a "connection closed" log line. Only the client id is extracted.
 */
public class ClosedEvent extends LogEvent
{
	public static final String TYPE = "Closed";
	public static final String SEARCH_KEY = "connection closed";
	
	private String clientId = null;
		
	public String getClientId(){return clientId;}	
	public void setClientId(String clientId){ this.clientId = clientId;}

	
	/**
	 * Group 1 runs up to the first comma or closing parenthesis: "1" for "publisher(1,
	 * L0:0:0:0:0:0:0:1) : connection closed.", "/127.0.0.1:5000" for "publisher(/127.0.0.1:5000) :
	 * connection closed.".
	 */
	String regexForClientId = "publisher\\(([^,)]*)[^)]*\\) : ";
	Pattern patternForClientId = Pattern.compile(regexForClientId);

	Matcher matcher = null;
	
	/**
	 * Reuses the matcher field, so one instance must not parse on two threads at once. With no
	 * match, clientId keeps its previous value.
	 */
	public void parseLog(String log)
	{
		// ###Transmission.java(452)] [nioEventLoopGroup-3-2] closed publisher(1, L0:0:0:0:0:0:0:1) : connection closed.
		matcher = patternForClientId.matcher(log);
		if(matcher.find())
		{
			this.clientId = matcher.group(1);
		}
	}
	
	public String toString()
	{
		return "closed. clientId=" + clientId;
	}
	
	/**
	 * Equality is decided by clientId alone.
	 */
	public boolean equals(Object object)
	{
		if(!(object instanceof ClosedEvent))
		{
			return false;
		}
		
		ClosedEvent event = (ClosedEvent)object;
		if(this.clientId == null ? event.clientId != null : !this.clientId.equals(event.clientId))
		{
			return false;
		}
		return true;
	}
}
