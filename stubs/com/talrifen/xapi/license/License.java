/*
 * Stand-in for the licence library (com.talrifen.xapi.license), which no registry serves.
 * It is a licence server that refuses every licence: nothing loads, there is no instance,
 * no time is valid and no product is named.
 */
package com.talrifen.xapi.license;

import java.io.IOException;
import java.io.InputStream;

public class License {

	private License() {
	}

	/** Refuses every licence file. */
	public static License load(int type, InputStream in) throws IOException {
		throw new IOException("licence refused");
	}

	/** No licence is ever loaded. */
	public static License getInstance() {
		return null;
	}

	public boolean isValidTime() {
		return false;
	}

	public String getProductName() {
		return null;
	}

	public long getExpireTime() {
		return 0L;
	}
}
