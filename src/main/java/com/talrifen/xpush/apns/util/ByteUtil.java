package com.talrifen.xpush.apns.util;

/**
 * Hex conversion of device tokens; lower case, as tokens are stored in t_mobile.
 */
public class ByteUtil {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Two hex digits (either case) per byte.
	 */
	public static byte[] fromHexaString(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
		}
		return bytes;
	}

	public static String toHexaString(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
			chars[2 * i + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(chars);
	}
}
