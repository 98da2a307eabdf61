/*
 * Case-insensitive substring test: both strings are upper-cased, using the default locale, before
 * String.contains.
 */
package com.talrifen.xpush.util;

public final class StringUtils {
	private StringUtils() {
	}

	public static boolean containsIgnoreCase(String contents, String searchword) {
		String upperCasedContents = contents.toUpperCase();
		return upperCasedContents.contains(searchword.toUpperCase());
	}
}
