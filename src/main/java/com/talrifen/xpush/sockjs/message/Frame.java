package com.talrifen.xpush.sockjs.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * One SockJS frame in its text form: open "o", heartbeat "h", messages a["..."] (a JSON array of
 * JSON strings) or close c[code,"reason"].
 */
public class Frame {

	private static final ObjectMapper mapper = new ObjectMapper();

	private final String text;

	private Frame(String text) {
		this.text = text;
	}

	public static Frame openFrame() {
		return new Frame("o");
	}

	public static Frame heartbeatFrame() {
		return new Frame("h");
	}

	/**
	 * For example, a message {"Action":"KEEP"} gives a["{\"Action\":\"KEEP\"}"].
	 */
	public static Frame messageFrame(SockJsMessage... messages) {
		String[] payloads = new String[messages.length];
		for (int i = 0; i < messages.length; i++) {
			payloads[i] = messages[i].getMessage();
		}
		return new Frame("a" + toJson(payloads));
	}

	public static Frame closeFrame(int code, String reason) {
		return new Frame("c[" + code + "," + toJson(reason) + "]");
	}

	/**
	 * UTF-8 text of the frame. appendNewline adds the "\n" that HTTP streaming transports put
	 * after each frame; WebSocket frames go without it.
	 */
	public static ByteBuf encode(Frame frame, boolean appendNewline) {
		String text = appendNewline ? frame.text + "\n" : frame.text;
		return Unpooled.copiedBuffer(text, CharsetUtil.UTF_8);
	}

	private static String toJson(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (IOException e) {
			// Strings and string arrays always serialise; this is not expected.
			throw new IllegalArgumentException("Cannot encode SockJS frame", e);
		}
	}
}
