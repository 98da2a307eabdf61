package com.talrifen.xpush.apns.feedback;

import com.talrifen.xpush.apns.util.ByteUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One APNs feedback tuple: time (4 bytes, seconds since epoch), token length (2 bytes) and token,
 * all big-endian. The tuple is parsed at once, so the caller may reuse its buffer.
 */
public class FeedbackData {
	private long time;
	private String deviceToken;

	public FeedbackData(byte[] tuple) {
		ByteBuffer buffer = ByteBuffer.wrap(tuple);
		time = buffer.getInt() & 0xFFFFFFFFL;
		int length = buffer.getShort() & 0xFFFF;
		deviceToken = ByteUtil.toHexaString(Arrays.copyOfRange(tuple, 6, 6 + length));
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	@Override
	public String toString() {
		return "FeedbackData [time=" + time + ", deviceToken=" + deviceToken + "]";
	}
}
