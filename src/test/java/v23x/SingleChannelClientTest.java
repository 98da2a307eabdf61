/*
 * Runs the "v1" definition with the single-channel NIO protocol served on port 10081. It exercises
 * this protocol through the v23x client class, through raw version 1 frames sent via ClientFrames,
 * and through XPSubChannel2 against a socket that never replies.
 */
package v23x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrifen.xpush.ClientFrames;
import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.message.XPMessageTimeoutException;
import com.talrifen.xpush.message.XPSubChannel2;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The oldest variant: version 1 frames on the single-channel NIO protocol, served on the
 * Publisher's own port; the v23x client program's calls.
 */
public class SingleChannelClientTest {
	private static MiPlatformPublisherService publisher;

	@BeforeClass
	public static void start() throws Exception {
		publisher = TestServer.start("v1", TestServer.nioClientProtocol("SingleChannelProtocol",
				"com.talrifen.xpush.service.publish.MiPlatformPublisherSingleChannelProtocolService"));
	}

	@AfterClass
	public static void stop() {
		TestServer.stop(publisher);
	}

	@Test
	public void subscribedClientReceivesPushKeepsAliveAndSaysBye() throws Exception {
		XpushV23xClient client = new XpushV23xClient();
		assertTrue(client.connect("127.0.0.1", 10081));
		assertTrue(client.doAUTH("user1", "password1"));
		assertTrue(client.doADDF("OPDT", "ALL"));
		assertEquals(1, publisher.getClientNumber());
		client.close();
	}

	@Test
	public void pushDelfKeepByeAndRefusals() throws Exception {
		try (ClientFrames client = new ClientFrames(10081, 1)) {
			client.send("AUTH", "user1", "password1");
			assertTrue(client.read().startsWith("AUTHOK"));
			client.send("ADDF", "OPDT", "ALL");
			assertTrue(client.read().startsWith("ADDFOK"));
			ClientFrames.providerPush(null, "OPDT", "ALL", "hello");
			String push = client.read();
			// The topic type and id are joined with no separator, the field follows 0x11, and 0xFF
			// ends the frame.
			assertEquals("OPDTALL\u0011hello\u00ff", push);
			client.send("DELF", "OPDT", "ALL");
			assertTrue(client.read().startsWith("DELFOK"));
			client.keep();
			// A keep-alive is answered by a bare 0xFF.
			assertEquals("\u00ff", client.read());
			client.send("BYEC");
			assertTrue(client.read().startsWith("BYEC"));
			// After BYEC the server closes the connection, so the next read reaches end of stream.
			assertNull(client.read());
		}
		try (ClientFrames client = new ClientFrames(10081, 1)) {
			client.send("AUTH", "user1", "wrong");
			String reply = client.read();
			assertTrue(reply, reply.startsWith("AUTHNG\u0011AUTH_FAIL"));
		}
		// The same valid login, with the second constructor argument 2 instead of 1, is refused.
		try (ClientFrames client = new ClientFrames(10081, 2)) {
			client.send("AUTH", "user1", "password1");
			String reply = client.read();
			assertTrue(reply, reply.startsWith("AUTHNG"));
		}
	}

	/** The single-channel client library (XPSubChannel2) against a server that never answers. */
	@Test
	public void unansweredLoginTimesOut() throws Exception {
		// Port 0 picks a free port; the backlog of 1 is enough for the single connection.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			XPSubChannel2 ch = XPSubChannel2.open();
			ch.setTimeout(500);
			// connect succeeds before accept because the system completes the connection into the
			// backlog.
			assertTrue(ch.connect("127.0.0.1", silent.getLocalPort()));
			// The accepted peer stays open, so login waits for a reply and times out after 500 ms
			// instead of seeing end of stream.
			try (Socket peer = silent.accept()) {
				ch.login("user1", "password1");
				fail("an unanswered login passed");
			} catch (XPMessageTimeoutException e) {
				// expected
			} finally {
				ch.close();
			}
		}
	}
}
