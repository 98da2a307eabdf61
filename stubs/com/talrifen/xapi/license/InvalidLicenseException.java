/*
 * Stand-in for the licence library (com.talrifen.xapi.license), which no registry serves:
 * the exception thrown when a licence is refused.
 */
package com.talrifen.xapi.license;

public class InvalidLicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLicenseException(int code) {
		super("Invalid license (" + code + ")");
	}

	public InvalidLicenseException(int code, Throwable cause) {
		super("Invalid license (" + code + ")", cause);
	}
}
