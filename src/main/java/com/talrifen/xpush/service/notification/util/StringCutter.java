/*
 * Shortens a string so its bytes in the platform default charset fit a size, either by a raw byte
 * cut or by removing whole characters.
 */
package com.talrifen.xpush.service.notification.util;

public class StringCutter {

	public String simpleCut(String string, int size) {
		
		// Decodes only the first size bytes; if that split a multibyte character, the result no
		// longer prefixes the original and its last char is dropped.
		String cutted = new String(string.getBytes(), 0 , size);
		
		char c = cutted.charAt(cutted.length()-1);
		if( string.startsWith(cutted) ){
			return cutted;
		}
		
		cutted = cutted.substring(0, cutted.length()-1);

		return cutted;
	}

	public String cut(String string, int size) {

		int n = Math.max(0, string.getBytes().length - size);
		int minn = n;
		String ret = string;

		// Tries removing ceil(n/i) chars for i = 4 to 1 and keeps the closest byte length: 10
		// three-byte chars cut to 20 gives n=10 and keeps 7 chars (21 bytes), so the result can
		// exceed size.
		for (int i = 4; i > 0; i--) {
			int subtrahend = getSubtrahend(n, i);
			String cutted = string.substring(0, string.length() - Math.min(subtrahend, string.length()));
			int difference = Math.abs(size - cutted.getBytes().length);
			System.out.println("difference: " + difference);
			if (difference < minn) {
				minn = difference;
				ret = cutted;
			}
			System.out.printf("Cutted:[%-10s] Bytes:[%2d] String Length[%2d]\n",
					cutted, cutted.getBytes().length, cutted.length());
		}

		return ret;
	}

	private int getSubtrahend(int n, int avg) {

		int subtrahend = n / avg;
		int remainder = n % avg;
		subtrahend += remainder > 0 ? 1 : 0;

		return subtrahend;
	}

}
