/*
 * Holds a packet's send and receive timestamps in epoch milliseconds, plus a list of session
 * strings.
 */
package com.talrifen.xpush.api.data;

import java.util.ArrayList;

public class KeepPacket 
{    
    long sendTime;
    /**
     * The chained assignment gives both fields the same construction time, and only sendTime can
     * be refreshed later.
     */
    long receiveTime = sendTime = System.currentTimeMillis();
    ArrayList<String> sessionInfo;
    
    public void setSendTime()
    {
    	this.sendTime = System.currentTimeMillis();
    }
    
    public long getSendTime()
    {
    	return this.sendTime;
    }
    
    public long getReceiveTime()
    {
    	return this.receiveTime;
    }
    
    public void setSessionInfo(ArrayList sessionInfo)
    {
    	this.sessionInfo = sessionInfo;
    }
    
    public ArrayList getSessionInfo()
    {
    	return this.sessionInfo;
    }
}
