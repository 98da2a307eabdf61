/*
 * Starts the server once from the "v3" definition and drives it with raw version 3 frames from
 * ClientFrames on port 10081. Each test checks the reply texts and, after the socket closes, the
 * publisher's client count. Replies read as strings whose fields are split by the 0x11 character
 * and end in 0xFF, and a null read means the server closed the connection. Pushes enter through
 * ClientFrames.providerPush, so a client must log in and subscribe before the push to receive it.
 */
package com.talrifen.xpush.service.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrifen.xpush.ClientFrames;
import com.talrifen.xpush.TestServer;

import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped definition: the version 3 protocol (project id) on the Netty runtime listener.
 */
public class ProjectIdClientTest {
	private static MiPlatformPublisherService publisher;

	@BeforeClass
	public static void start() throws Exception {
		// The two pairs change a 60000 value to 1000 and the ServantGarbageInterval from 10000 to
		// 300, so the silent connection in silentConnectionIsSweptAfterKeepAliveTime is closed
		// while its client is still reading.
		publisher = TestServer.start("v3", ">60000<", ">1000<", "\"ServantGarbageInterval\">10000<", "\"ServantGarbageInterval\">300<");
	}

	@AfterClass
	public static void stop() {
		TestServer.stop(publisher);
	}

	@Test
	public void subscribedClientReceivesPushKeepsAliveAndSaysBye() throws Exception {
		try (ClientFrames client = new ClientFrames(10081, 3)) {
			client.send("AUTH", "PRO#1", "user1", "password1");
			assertTrue(client.read().startsWith("AUTHOK"));
			client.send("ADDF", "NOTI", "ALL");
			assertTrue(client.read().startsWith("ADDFOK"));

			ClientFrames.providerPush("PRO#1", "NOTI", "ALL", "hello");
			String push = client.read();
			assertTrue(push, push.startsWith("PUSHNOTI\u0011ALL\u0011hello"));

			client.send("DELF", "NOTI", "ALL");
			assertTrue(client.read().startsWith("DELFOK"));
			// After DELF this push must not reach the client, so the next frame read is the
			// keep-alive reply, the bare end mark, and not a push.
			ClientFrames.providerPush("PRO#1", "NOTI", "ALL", "not for you");
			client.keep();
			assertEquals("\u00ff", client.read());

			client.send("BYEC");
			assertEquals("BYEC\u00ff", client.read());
			// The server closes the socket after answering BYEC, so the next read finds no frame.
			assertNull(client.read());
		}
		assertEquals(0, publisher.getClientNumber());
	}

	@Test
	public void silentConnectionIsSweptAfterKeepAliveTime() throws Exception {
		try (ClientFrames client = new ClientFrames(10081, 3)) {
			client.send("AUTH", "PRO#1", "user2", "password2");
			assertTrue(client.read().startsWith("AUTHOK"));
			assertEquals(1, publisher.getClientNumber());
			// Nothing is sent after AUTH, so the next frame is the server's own BYEC once the
			// shortened keep-alive time runs out.
			assertEquals("BYEC\u00ff", client.read());
			assertNull(client.read());
		}
		assertEquals(0, publisher.getClientNumber());
	}

	@Test(timeout = 30000)
	public void requestWhoseLastIdHasNoEndMarkEndsTheSession() throws Exception {
		try (ClientFrames client = new ClientFrames(10081, 3)) {
			client.send("AUTH", "PRO#1", "user1", "password1");
			assertTrue(client.read().startsWith("AUTHOK"));
			// The last field ends with the separator instead of the end mark, and the server
			// answers this REQD by ending the session.
			client.sendBody("REQDPRO#1\u0011user1\u0011NOTI\u0011a\u0011".getBytes(StandardCharsets.ISO_8859_1));
			assertEquals("BYEC\u00ff", client.read());
			assertNull(client.read());
		}
	}

	@Test
	public void wrongPasswordAndWrongVersionAreRefused() throws Exception {
		try (ClientFrames client = new ClientFrames(10081, 3)) {
			client.send("AUTH", "PRO#1", "user1", "wrong");
			String reply = client.read();
			assertTrue(reply, reply.startsWith("AUTHNG\u0011AUTH_FAIL"));
		}
		// A version 2 AUTH, which has no project id, is refused with PROTOCOL_VERSION_ERROR, and
		// the connection is then closed.
		try (ClientFrames client = new ClientFrames(10081, 2)) {
			client.send("AUTH", "user1", "password1");
			String reply = client.read();
			assertTrue(reply, reply.startsWith("AUTHNG\u0011PROTOCOL_VERSION_ERROR"));
			assertNull(client.read());
		}
	}

	@Test
	public void lengthAboveTheMessageMaximumClosesTheConnection() throws Exception {
		// -1 is the end-of-stream result: the server drops the connection after a frame length
		// above the maximum.
		assertEquals(-1, ClientFrames.readAfterLengthAboveTheMaximum(10081, 3));
	}
}
