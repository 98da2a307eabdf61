package com.talrifen.xpush.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the shipped service definition behind the licence check, as main does, and talks to the
 * client port with a plain socket.
 */
public class XPushServerTest {
	private static MiPlatformPublisherService publisher;

	@BeforeClass
	public static void start() throws Exception {
		publisher = TestServer.start("start");
	}

	@AfterClass
	public static void stop() {
		TestServer.stop(publisher);
	}

	/** A version 2 frame: version, body length, then the action and its fields. */
	static byte[] frame(String action, String... fields) {
		StringBuilder body = new StringBuilder(action);
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				body.append('\u0011');
			}
			body.append(fields[i]);
		}
		body.append('\u00ff');
		byte[] data = body.toString().getBytes(StandardCharsets.ISO_8859_1);
		return ByteBuffer.allocate(6 + data.length).put((byte) 0).put((byte) 2).putInt(data.length).put(data).array();
	}

	static String readFrame(InputStream in) throws Exception {
		DataInputStream din = new DataInputStream(in);
		din.readShort();
		byte[] body = new byte[din.readInt()];
		din.readFully(body);
		return new String(body, StandardCharsets.ISO_8859_1);
	}

	static String auth(String id, String password) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 10081)) {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			out.write(frame("AUTH", id, password));
			out.flush();
			return readFrame(socket.getInputStream());
		}
	}

	@Test
	public void authAcceptsKnownUserAndRefusesWrongPassword() throws Exception {
		assertTrue(publisher.isRunning());
		String ok = auth("user1", "password1");
		assertTrue(ok, ok.startsWith("AUTHOK\u0011"));
		String ng = auth("user1", "wrong");
		assertTrue(ng, ng.startsWith("AUTHNG\u0011AUTH_FAIL"));
	}

	/** The start command loads the definition, then exits once the licence stand-in refuses. */
	@Test
	public void mainExitsOnRefusedLicence() throws Exception {
		File home = new File("target/licence-home/conf");
		home.mkdirs();
		String definition = new String(java.nio.file.Files.readAllBytes(new File("conf/xpush_config.xml").toPath()), StandardCharsets.UTF_8);
		java.nio.file.Files.write(new File(home, "xpush_config.xml").toPath(),
				definition.replace(">10081<", ">10091<").getBytes(StandardCharsets.UTF_8));
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dxpush.home=" + home.getParent(), "-cp", System.getProperty("java.class.path"),
				XPushServer.class.getName());
		pb.redirectErrorStream(true);
		Process process = pb.start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			output.write(buf, 0, n);
		}
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		String log = output.toString("UTF-8");
		assertEquals(log, 255, process.exitValue());
		assertTrue(log, log.contains("Publisher listening on port 10091"));
		assertTrue(log, log.contains("Invalid license"));
	}
}
