package com.talrifen.xpush.service.monitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A raw socket on the monitor console: CRLF lines out, text read up to an expected ending.
 */
class ConsoleClient implements AutoCloseable {
	static final String PROMPT = "X-PUSH> ";

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;

	ConsoleClient() throws IOException {
		socket = new Socket("127.0.0.1", 10083);
		socket.setSoTimeout(10000);
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	/** A console logged in, its first prompt read. */
	static ConsoleClient login(String id, String password) throws IOException {
		ConsoleClient console = new ConsoleClient();
		console.readUntil("login id : ");
		console.send(id);
		console.readUntil("password : ");
		console.send(password);
		console.readUntil(PROMPT);
		return console;
	}

	void send(String line) throws IOException {
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** Sends a command line and returns its output up to the next prompt. */
	String command(String line) throws IOException {
		send(line);
		return readUntil(PROMPT);
	}

	/** Everything read until the text ends with the given ending; null when the server closed first. */
	String readUntil(String ending) throws IOException {
		StringBuilder text = new StringBuilder();
		for (int b; (b = in.read()) >= 0;) {
			// the console speaks ASCII
			text.append((char) b);
			if (text.length() >= ending.length() && text.substring(text.length() - ending.length()).equals(ending)) {
				return text.toString();
			}
		}
		return null;
	}

	int read() throws IOException {
		return in.read();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
