// Stand-in for the platform-data library (com.talrifen.xapi), written from the servlets' calls.
package com.talrifen.xapi.tx;

import javax.servlet.http.HttpServletRequest;

import com.talrifen.xapi.data.PlatformData;

/** Reads the request body, an XML document in the format described in PlatformData. */
public class HttpPlatformRequest {
	private final HttpServletRequest request;
	private PlatformData data = new PlatformData();

	public HttpPlatformRequest(HttpServletRequest request) {
		this.request = request;
	}

	/** contentType names the wire format; "PlatformXml", the only one, is always used. */
	public HttpPlatformRequest(HttpServletRequest request, String contentType) {
		this(request);
	}

	public void receiveData() throws PlatformException {
		try {
			data = PlatformData.loadXml(request.getInputStream());
		} catch (Exception e) {
			throw new PlatformException("cannot read platform data: " + e, e);
		}
	}

	/** The received data; empty until receiveData succeeds. */
	public PlatformData getData() {
		return data;
	}
}
