/*
 * Plain mutable holder: every field starts as null or 0 and changes only through its setter or
 * increase method, and toString joins all seven fields into one line for logs.
 */
package com.talrifen.xpush.apns.type;

import com.talrifen.xpush.apns.http.ApnsHttpResponse;

/**
 * Outcome of one APNs send to one device token: binary status or HTTP/2 response, plus 0/1
 * success and failure counters.
 */
public class Result {
	/**
	 * Nothing ties this to httpResponse: either, both or neither may be set, and readers must
	 * check each for null.
	 */
	private StatusCode statusCode;
	private String token;
	private String message;
	private String bundle_id;
	private ApnsHttpResponse httpResponse;
	/**
	 * Both counters only go up, by one per increase call; nothing here resets them or keeps both
	 * from being nonzero at once.
	 */
	private int sucess;
	private int failure;

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(StatusCode statusCode) {
		this.statusCode = statusCode;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getBundle_id() {
		return bundle_id;
	}

	public void setBundle_id(String bundle_id) {
		this.bundle_id = bundle_id;
	}

	public ApnsHttpResponse getHttpResponse() {
		return httpResponse;
	}

	public void setHttpResponse(ApnsHttpResponse httpResponse) {
		this.httpResponse = httpResponse;
	}

	public void increaseSucess() {
		sucess++;
	}

	public void increaseFailure() {
		failure++;
	}

	public int getSucess() {
		return sucess;
	}

	public int getFailure() {
		return failure;
	}

	@Override
	public String toString() {
		// Unset fields print as the word null, so a partly filled result still shows which parts
		// are missing.
		return "Result [statusCode=" + statusCode + ", token=" + token + ", message=" + message + ", bundle_id=" + bundle_id
				+ ", httpResponse=" + httpResponse + ", sucess=" + sucess + ", failure=" + failure + "]";
	}
}
