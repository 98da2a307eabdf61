package com.talrifen.xpush.apns.type;

/**
 * Status codes of the APNs binary error response (command 8).
 */
public enum StatusCode {
	NoErrorsEncountered(0),
	ProcessingError(1),
	MissingDeviceToken(2),
	MissingTopic(3),
	MissingPayload(4),
	InvalidTokenSize(5),
	InvalidTopicSize(6),
	InvalidPayloadSize(7),
	InvalidToken(8),
	Shutdown(10),
	Unknown(255);

	private final int code;

	private StatusCode(int code) {
		this.code = code;
	}

	public int intValue() {
		return code;
	}

	/**
	 * Accepts the status as a signed byte or as 0-255; unknown codes give Unknown.
	 */
	public static StatusCode valueOf(int code) {
		int unsigned = code & 0xFF;
		for (StatusCode status : values()) {
			if (status.code == unsigned) {
				return status;
			}
		}
		return Unknown;
	}
}
