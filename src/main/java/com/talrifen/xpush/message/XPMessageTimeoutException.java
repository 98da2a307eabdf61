/*
 * Signals a channel read or write that did not finish within its timeout; each constructor passes
 * straight to XPMessageException.
 */
package com.talrifen.xpush.message;

public class XPMessageTimeoutException extends XPMessageException {

	public XPMessageTimeoutException() {
		super();
	}

	public XPMessageTimeoutException(String message) {
		super(message);
	}

	public XPMessageTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

	public XPMessageTimeoutException(Throwable cause) {
		super(cause);
	}
	

}
