package com.talrifen.xpush.sockjs.message;

/**
 * One SockJS message: a text payload carried inside an "a" frame.
 */
public class SockJsMessage {

	private final String message;

	public SockJsMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
