package com.talrifen.xpush.service.webPush;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * What the client programs print, which is all they tell of what they received: System.out is
 * copied into a buffer while capturing.
 */
class Console {
	private static final ByteArrayOutputStream captured = new ByteArrayOutputStream();
	private static PrintStream original;

	static void capture() {
		captured.reset();
		original = System.out;
		final PrintStream out = original;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				captured.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				out.write(b, off, len);
				captured.write(b, off, len);
			}
		}, true));
	}

	static void restore() {
		if (original != null) {
			System.setOut(original);
		}
	}

	/** The printed line starting with the given text, waited for up to 10 s. */
	static String await(String text) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (String line : captured.toString(StandardCharsets.UTF_8).split("\n")) {
				if (line.startsWith(text)) {
					return line;
				}
			}
			Thread.sleep(100);
		}
		fail("not printed: " + text);
		return null;
	}

	/** Runs a client program's main on a daemon thread, as its user starts it. */
	static void run(final String program, final String... args) {
		Thread thread = new Thread(() -> {
			try {
				Class.forName(program).getMethod("main", String[].class).invoke(null, (Object) args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, program);
		thread.setDaemon(true);
		thread.start();
	}
}
