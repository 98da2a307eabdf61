package com.talrifen.xpush.apns.http;

/**
 * Reason strings of APNs HTTP/2 responses; NO_ERRORS_ENCOUNTERED stands for a 200, which has no
 * body.
 */
public enum HttpStatusReason {
	NO_ERRORS_ENCOUNTERED("NoErrorsEncountered"),
	UNREGISTERED("Unregistered");

	private final String reason;

	private HttpStatusReason(String reason) {
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}
}
