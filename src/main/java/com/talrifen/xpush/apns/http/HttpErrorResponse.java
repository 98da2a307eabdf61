package com.talrifen.xpush.apns.http;

/**
 * JSON body of a failed APNs HTTP/2 response: {"reason":"...", "timestamp":...}; the timestamp
 * comes only with 410 Unregistered.
 */
public class HttpErrorResponse {
	private String reason;
	private Long timestamp;

	public HttpErrorResponse() {
	}

	public HttpErrorResponse(String reason) {
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "HttpErrorResponse [reason=" + reason + ", timestamp=" + timestamp + "]";
	}
}
