/*
 * Decodes a binary error reply into a StatusCode and an int identifier. The byte-array constructor
 * takes the status from byte 1 through StatusCode.valueOf and reads the identifier from the range
 * starting at byte 2; byte 0 is read but not stored.
 */
package com.talrifen.xpush.apns.type;

import com.talrifen.xpush.util.ByteArrayUtil;

import java.nio.ByteBuffer;

public class ErrorResponse {
	private StatusCode status;
	private int identifier;

	public ErrorResponse() {

	}

	public ErrorResponse(byte[] errResp) {
		byte command = errResp[0];
		byte statusCode = errResp[1];
		byte[] identifier = ByteArrayUtil.copyOfRange(errResp, 2, 6);

		StatusCode status = StatusCode.valueOf(statusCode);
		// ByteBuffer reads big-endian by default, so the identifier bytes 00 00 01 02 give 258.
		int id = ByteBuffer.wrap(identifier).getInt();

		this.setStatus(status);
		this.setIdentifier(id);
	}

	@Override
	public String toString() {
		return "ErrorResponse [status=" + status + ", messagId=" + identifier + "]";
	}

	public StatusCode getStatus() {
		return status;
	}

	public void setStatus(StatusCode status) {
		this.status = status;
	}

	public int getIdentifier() {
		return identifier;
	}

	public void setIdentifier(int id) {
		this.identifier = id;
	}
}
