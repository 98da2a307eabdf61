/*
 * Plain holder for one APNs HTTP reply: the apns-id string, the netty HttpResponseStatus and an
 * HttpErrorResponse. Each field stays null until its setter is called, and toString prints all
 * three.
 */
package com.talrifen.xpush.apns.http;

import io.netty.handler.codec.http.HttpResponseStatus;

public class ApnsHttpResponse {

	private String apnsID;

	private HttpResponseStatus status;

	private HttpErrorResponse errorResponse;

	public String getApnsID() {
		return apnsID;
	}

	public void setApnsID(String apnsID) {
		this.apnsID = apnsID;
	}

	public HttpResponseStatus getStatus() {
		return status;
	}

	public void setStatus(HttpResponseStatus status) {
		this.status = status;
	}

	public HttpErrorResponse getErrorResponse() {
		return errorResponse;
	}

	public void setErrorResponse(HttpErrorResponse errorResponse) {
		this.errorResponse = errorResponse;
	}

	@Override
	public String toString() {
		return "ApnsHttpResponse [apnsID=" + apnsID + ", status=" + status + ", errorResponse=" + errorResponse + "]";
	}
}
