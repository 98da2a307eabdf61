package com.talrifen.xpush.util;

/**
 * 바이트간 변환을 위한 유틸리티
 * 
 *
 */
public final class HexString {
	private HexString() {
	}

	/**
	 * 바이트 array 형식의 값을 Hex 스트링으로 반환함 
	 * @param array 대상 바이트 배열
	 * @return  전달된 바이트 어레이에 대한 Hex 스트링(바이트당 2문자)
	 */
	public static String valueOf(byte[] array) {
		StringBuilder builder = new StringBuilder();
		for (byte b : array) {
			// Negative bytes also print as two digits, so {0x0A, (byte)0xFF} gives "0AFF". An
			// empty array gives "".
			String hex = String.format("%02X", b);
			builder.append(hex);
		}
		return builder.toString();
	}
}
