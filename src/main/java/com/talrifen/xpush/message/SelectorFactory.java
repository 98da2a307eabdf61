/*
 * Opens a selector from the given provider in up to three attempts, pausing 100 ms after each
 * failed one, and rethrows the last IOException if none succeeds.
 */
package com.talrifen.xpush.message;

import java.io.IOException;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;

/**
 * Opens selectors, retrying a few times when the system fails to open one.
 */
public class SelectorFactory {
	private static final int RETRY_COUNT = 3;
	private static final long RETRY_WAIT = 100L;

	public static Selector openWithRetryFrom(SelectorProvider provider) throws IOException {
		IOException last = null;
		for (int i = 0; i < RETRY_COUNT; i++) {
			try {
				return provider.openSelector();
			} catch (IOException e) {
				last = e;
				try {
					Thread.sleep(RETRY_WAIT);
				} catch (InterruptedException ie) {
					// The interrupt flag is restored and the loop stops early, so the caller gets
					// the last open failure instead of waiting for the remaining attempts.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		throw last;
	}
}
