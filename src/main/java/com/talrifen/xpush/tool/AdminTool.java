/*
 * Logs in to a line-based admin console over TCP, runs one command built from the command-line
 * arguments, echoes the server's output, then sends quit. main reads the host, port, id, password
 * and command words, and executeCommand then runs the exchange in order: login id, password,
 * command, quit. Prompts are found by reading the socket one byte at a time. expect waits for a
 * line equal to the prompt, while expectExactly gives up once the received text stops being a
 * prefix of the prompt. The streams and socket are closed in a finally block.
 */
package com.talrifen.xpush.tool;

import com.talrifen.xpush.fw.io.IOUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class AdminTool {

	private static final String COMMAND_PROMPT = "X-PUSH> ";
	private static final String PASSWORD_PROMPT = "password : ";
	private static final String LOGIN_ID_PROMPT = "login id : ";
	private static final String QUIT_COMMAND = "quit";

	private String host;
	private int port;
	private String id;
	private String password;

	public AdminTool(String host, int port, String id, String password) {
		this.host = host;
		this.port = port;
		this.id = id;
		this.password = password;
	}

	public void executeCommand(String[] commands) throws UnknownHostException, IOException {

		Socket socket = null;
		try {
			socket = new Socket(this.host, this.port);
		} catch (Exception e) {
			System.out.println("connection failed");
			return;
		}

		InputStream receiver = null;
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			receiver = socket.getInputStream();

			// 아이디 전송
			expect(receiver, LOGIN_ID_PROMPT);
			writer.write(id + IOUtil.LFCR);
			writer.flush();

			// 비밀번호 전송
			expect(receiver, PASSWORD_PROMPT);
			writer.write(password + IOUtil.LFCR);
			writer.flush();

			// Any text other than the command prompt after the password means the login was
			// refused. For example, with "Xa" received, "Xa" is not a prefix of "X-PUSH> ", so the
			// result is false.
			if (expectExactly(receiver, COMMAND_PROMPT) == false) {
				System.out.println("login failed");
				return;
			}

			// Joins the words with single spaces, so {"stat", "all"} becomes "stat all". An empty
			// array sends an empty line.
			String command = "";
			for (int i = 0; i < commands.length; i++) {
				if (i != 0) command += " ";
				command += commands[i];
			}
			writer.write(command + IOUtil.LFCR);
			writer.flush();

			System.out.println("executed '" + command + "'.");
			// Prints each output line of the command until the prompt comes back, which marks the
			// end of its output.
			expect(receiver, COMMAND_PROMPT, true);

			writer.write(QUIT_COMMAND + IOUtil.LFCR);
			writer.flush();
		} catch (EOFException e) {
			// the server closed the connection, as it does after quit: the tool ends
			System.out.println("connection closed");
		} finally {
			if (receiver != null) {
				try {
					receiver.close();
				} catch (Exception e) {
				}
			}

			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}

			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}

		}

	}

	private void expect(InputStream inputStream, String expectString) throws IOException {
		boolean isPrintWhileWait = false;
		expect(inputStream, expectString, isPrintWhileWait);
	}


	/**
	 * The current line is held as bytes and decoded as UTF-8 after every byte. A prompt has no
	 * line ending, so it matches as soon as its last byte arrives. CR prints and clears the line,
	 * and LF is skipped.
	 */
	private void expect(InputStream inputStream, String expectString, boolean isPrintWhileWait) throws IOException {
		String ENCODING = "UTF-8";
		ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();
		byte CARRIGE_RETURN = 0x0d;
		byte LINE_FEED = 0x0a;

		byte[] readBytes = new byte[1];

		String input = "";
		// There is no timeout. The loop blocks in read until the text matches or the stream ends.
		while (expectString.equals(input) == false) {
			// the server closed the connection before the expected text
			if (inputStream.read(readBytes, 0, 1) < 0) {
				// executeCommand catches this and reports that the connection closed.
				throw new EOFException();
			}

			if (readBytes[0] != LINE_FEED) {
				if (readBytes[0] == CARRIGE_RETURN) {
					if(isPrintWhileWait) {
						System.out.println(input);
					}
					input = "";
					lineBytes.reset();
				} else {
					lineBytes.write(readBytes, 0, 1);
					input = lineBytes.toString(ENCODING);
				}
			}

			if (input == null) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}

	}


	private boolean expectExactly (InputStream inputStream, String expectString) throws IOException {
		String ENCODING = "UTF-8";
		byte CARRIGE_RETURN = 0x0d;
		byte LINE_FEED = 0x0a;

		byte[] readBytes = new byte[1];

		String input = "";
		while (expectString.equals(input) == false) {
			// the server closed the connection before the expected text
			if (inputStream.read(readBytes, 0, 1) < 0) {
				throw new EOFException();
			}

			// The check runs before the new byte is added, so a mismatch is found one byte late.
			if (expectString.startsWith(input) == false) {
				return false;
			}

			// A line break starts the match over, so the prompt must begin a line.
			if (readBytes[0] == CARRIGE_RETURN || readBytes[0] == LINE_FEED) {
				input = "";
			} else {
				// Each byte is decoded on its own, so only single-byte characters such as the
				// ASCII prompt rebuild correctly.
				input += new String(readBytes, ENCODING);
			}
		}

		return true;
	}


	public static void main(String[] args) throws Exception {
		// With fewer than five arguments there is no command word, so the usage is shown and the
		// tool exits with status 0.
		if (args.length < 5) {
			showUsage();
			System.exit(0);
		}

		String host = args[0];
		int port = 0;
		try {
			port = Integer.parseInt(args[1]);
		} catch (Exception e) {
			showUsage();
			System.exit(0);
		}

		String id = args[2];
		String password = args[3];

		// Everything from the fifth argument on is a command word. Six arguments give two words.
		String[] commands = new String[args.length - 4];
		for (int i = 0; i < args.length - 4; i++) {
			commands[i] = args[i + 4];
		}

		AdminTool adminTool = new AdminTool(host, port, id, password);
		adminTool.executeCommand(commands);
	}


	private static void showUsage() {
		String usage = "java AdminTool hostname port id password command...";
		System.out.println(usage);
	}

}
