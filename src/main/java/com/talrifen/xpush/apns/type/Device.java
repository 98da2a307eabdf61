package com.talrifen.xpush.apns.type;

import com.talrifen.xpush.apns.util.ByteUtil;

/**
 * An APNs device token given as a hex string.
 */
public class Device {
	private String token;

	public Device(String token) {
		this.token = token;
	}

	public byte[] getTokenAsByteArray() {
		return ByteUtil.fromHexaString(token);
	}
}
