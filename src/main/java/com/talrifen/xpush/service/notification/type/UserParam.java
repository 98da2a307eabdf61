package com.talrifen.xpush.service.notification.type;

/**
 * One user parameter (key and value) of a notification payload.
 */
public class UserParam
{
	private final String key;
	private final String value;

	public UserParam(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return "UserParam [key=" + key + ", value=" + value + "]";
	}
}
