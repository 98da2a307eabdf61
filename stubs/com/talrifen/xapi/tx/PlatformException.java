// Stand-in for the platform-data library (com.talrifen.xapi), written from the servlets' calls.
package com.talrifen.xapi.tx;

/** Failure reading or sending platform data. */
public class PlatformException extends Exception {
	private static final long serialVersionUID = 1L;

	public PlatformException(String message, Throwable cause) {
		super(message, cause);
	}
}
