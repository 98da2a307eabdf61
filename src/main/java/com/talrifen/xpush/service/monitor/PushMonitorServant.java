/*
 * A DefaultServant for a monitor console connection that adds a login status string, the last
 * command entered and a validated charset name that defaults to utf-8. Status starts as NONE.
 * setStatus accepts any string, so no order among the STATUS values is enforced here.
 */
package com.talrifen.xpush.service.monitor;

import com.talrifen.xpush.fw.io.DefaultServant;
import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.service.auth.Authenticator;
import com.talrifen.xpush.fw.service.auth.UserProfile;
import com.talrifen.xpush.fw.service.publish.MonitorableServant;

import java.io.UnsupportedEncodingException;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;

public class PushMonitorServant extends DefaultServant implements MonitorableServant
{
	private String status = STATUS.NONE;

	// 명령줄에 들어온 마지막 명령
	public PushMonitorCommand lastCommand = null;
	private String charsetName = "utf-8";
	
	public class STATUS
	{
		public static final String NONE = "NONE";
		public static final String ID_REQUESTED = "ID_REQUESTED";

		public static final String PASSWORD_REQUESTED = "PASSWORD_REQUESTED";
		public static final String LOGINED = "LOGINED";
	}

	public PushMonitorServant(SocketChannel socketChannel, Authenticator authenticator, Logger log, UserProfile userProfile, long keepAliveTime)
	{
		super(socketChannel, authenticator, log, userProfile, keepAliveTime);
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getStatus()
	{
		return this.status;
	}

	/**
	 * Returns false when status is null, since setStatus can store null.
	 */
	public boolean isStatus(String status)
	{
		if(this.status == null)
		{
			return false;
		}

		if(this.status.equals(status))
		{
			return true;
		}

		return false;
	}

	/**
	 * An invalid name throws before assignment, so the previous charset stays in use.
	 */
	public void setCharsetName(String charsetName) throws UnsupportedEncodingException
	{
		if( !IOUtil.isValidCharsetName(charsetName))
		{
			throw new java.io.UnsupportedEncodingException();
		}

		this.charsetName = charsetName;
	}

	public String getCharsetName()
	{
		return charsetName;	
	}
	
	/**
	 * Delegates to getIpInfo, so both report the same text.
	 */
	@Override
	public String getAllIpInfo()
	{
		return this.getIpInfo();
	}
}
