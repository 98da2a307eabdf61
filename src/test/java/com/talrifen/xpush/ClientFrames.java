package com.talrifen.xpush;

import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.fw.service.queue.MonitorablePushMessageQueueService;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessageData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import jp.ossc.nimbus.core.ServiceManagerFactory;

/**
 * A plain socket client speaking the client protocol's frames, as the client programs build
 * them: [0x00][version][length] (version 1: six ASCII digits of length), then the action and its
 * fields separated by 0x11, ended by 0xFF.
 */
public class ClientFrames implements AutoCloseable {
	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	private final int version;

	public ClientFrames(int port, int version) throws IOException {
		socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		this.version = version;
	}

	public void send(String action, String... fields) throws IOException {
		StringBuilder body = new StringBuilder(action);
		for (int i = 0; i < fields.length; i++) {
			body.append(i > 0 ? "\u0011" : "").append(fields[i]);
		}
		body.append('\u00ff');
		sendBody(body.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A frame of the given body as it stands, end mark included or not. */
	public void sendBody(byte[] data) throws IOException {
		if (version == 1) {
			out.write(String.format("%06d", data.length).getBytes(StandardCharsets.ISO_8859_1));
			out.write(data);
		} else {
			out.write(ByteBuffer.allocate(6 + data.length).put((byte) 0).put((byte) version).putInt(data.length).put(data).array());
		}
		out.flush();
	}

	/** A keep-alive: a body of the end mark alone. */
	public void keep() throws IOException {
		out.write(version == 1 ? "000001\u00ff".getBytes(StandardCharsets.ISO_8859_1)
				: new byte[] {0, (byte) version, 0, 0, 0, 1, (byte) 0xFF});
		out.flush();
	}

	/** The body of the next frame, or null when the server closed the connection. */
	public String read() throws IOException {
		try {
			byte[] head = new byte[6];
			in.readFully(head);
			byte[] body = new byte[version == 1 ? Integer.parseInt(new String(head, StandardCharsets.ISO_8859_1))
					: ByteBuffer.wrap(head, 2, 4).getInt()];
			in.readFully(body);
			return new String(body, StandardCharsets.ISO_8859_1);
		} catch (java.io.EOFException e) {
			return null;
		}
	}

	/** Puts a message on the publisher's queue the way the provider side does. */
	/** What a socket reads after sending only a header whose length is one above the message maximum. */
	public static int readAfterLengthAboveTheMaximum(int port, int version) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(ByteBuffer.allocate(6).put((byte) 0).put((byte) version).putInt(Constants.MESSAGE_MAX_SZ + 1).array());
			return socket.getInputStream().read();
		}
	}

	public static void providerPush(String projectId, String topicType, String topicId, String text) {
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.PUSH);
		data.setProjectID(projectId);
		data.setTopic(topicType, topicId);
		data.addField(text);
		data.compile();
		((MonitorablePushMessageQueueService) ServiceManagerFactory.findManager("PushServer")
				.getServiceObject("PublisherPushMessageQueue")).push(new PublishableMessage(data));
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
