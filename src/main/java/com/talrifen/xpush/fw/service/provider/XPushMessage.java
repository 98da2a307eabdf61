/*
 * Base for XPush messages: fixes the separator and termination byte values, and holds the charset
 * (UTF-8 by default), action type and send time, which subclasses in the package read directly.
 * Subclasses supply getBytes with a chosen column separator, and toByteArray.
 */
package com.talrifen.xpush.fw.service.provider;

import com.talrifen.xpush.api.io.ProviderIOUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * XPush 메시지의 공통 기반 클래스. 구분자 바이트와 문자셋, 액션 타입을 가진다.
 */ 
public abstract class XPushMessage implements Serializable
{
	private static final long serialVersionUID = 2911918618720660604L;
	
	public static final byte COLUMN_SEPARATOR = 0x11;
	
	public static final byte ROW_SEPARATOR = 0x12;

	public static final byte TOPIC_SEPARATOR = 0x13;
	
	public static final byte EMERGENCY_SEPARATOR = 0x14;
	
	public static final byte TERMCODE = (byte)0xFF;
	
	String charsetName = "utf-8";
	String actionType;
	
	long sendMilisec; // set by setSendMilisec()

	public String getActionType() 
	{
		return actionType;
	}
	
	public void setActionType(String actionType)
	{
		this.actionType = actionType;
	}
	
	public byte[] getActionTypeToBytes() throws UnsupportedEncodingException 
	{	
		return actionType.getBytes(charsetName);
	}	
	
	public String getCharsetName()
	{
		return charsetName;
	}
	
	
	public void setCharsetName(String charsetName) throws UnsupportedEncodingException 
	{
		// An invalid name throws before assignment, so the previous charset stays in effect.
		if(!ProviderIOUtil.isValidCharsetName(charsetName))
		{
			throw new UnsupportedEncodingException();					
		}
		
		this.charsetName = charsetName;
	}
	
	// Time 
	public void setSendMilisec()
	{
		// Wall-clock epoch milliseconds at the moment of the call.
		sendMilisec = System.currentTimeMillis();		
	}
	
	public abstract byte[] getBytes(byte columnSeparatorByte) throws UnsupportedEncodingException, XPushMessageException, IOException;
	public abstract byte[] toByteArray();
	
}
