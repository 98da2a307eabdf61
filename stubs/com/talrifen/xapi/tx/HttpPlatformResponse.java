// Stand-in for the platform-data library (com.talrifen.xapi), written from the servlets' calls.
package com.talrifen.xapi.tx;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import com.talrifen.xapi.data.PlatformData;

/** Writes a PlatformData as the response body (text/xml, UTF-8). */
public class HttpPlatformResponse {
	private final HttpServletResponse response;
	private PlatformData data;

	public HttpPlatformResponse(HttpServletResponse response) {
		this.response = response;
	}

	/** Keeps the reference: changes made before sendData are sent. */
	public void setData(PlatformData data) {
		this.data = data;
	}

	public void sendData() throws PlatformException {
		byte[] body = data.saveXml().getBytes(StandardCharsets.UTF_8);
		response.setContentType("text/xml; charset=UTF-8");
		response.setContentLength(body.length);
		try {
			OutputStream out = response.getOutputStream();
			out.write(body);
			out.flush();
		} catch (IOException e) {
			throw new PlatformException("cannot send platform data: " + e, e);
		}
	}
}
