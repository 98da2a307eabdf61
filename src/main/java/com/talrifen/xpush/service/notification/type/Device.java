package com.talrifen.xpush.service.notification.type;

/**
 * A device known by its token; equal tokens make equal devices.
 */
public class Device
{
	private final String token;

	public Device(String token)
	{
		this.token = token;
	}

	@Override
	public int hashCode()
	{
		return token == null ? 0 : token.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof Device))
			return false;
		Device other = (Device) obj;
		return token == null ? other.token == null : token.equals(other.token);
	}
}
