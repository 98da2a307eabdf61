/*
 * Runs the version 2 reliability protocol on the Netty listener, chosen by renaming the protocol
 * service class in the "v2netty" definition. It is driven with XPSubChannel3 and with raw
 * ClientFrames. One test walks a subscriber through subscribe, push, unsubscribe, keep-alive and
 * bye, and the others check that version 3 frames and oversized lengths are refused. Each NoWait
 * call only sends, so its reply is taken with message before the next step.
 */
package com.talrifen.xpush.service.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrifen.xpush.ClientFrames;
import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.message.XPSubChannel3;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The version 2 Netty variant, chosen by the protocol service's class, with the client library
 * the v25x client programs use.
 */
public class ReliabilityNettyClientTest {
	private static MiPlatformPublisherService publisher;

	@BeforeClass
	public static void start() throws Exception {
		// Swaps the ProjectID Netty service class for the plain Netty one and drops the connection
		// manager attribute, leaving UserRegister in place.
		publisher = TestServer.start("v2netty", "MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService\"",
				"MiPlatformPublisherReliabilityNettyProtocolService\"",
				// the version 2 protocol has no connection manager
				"<attribute name=\"UserRegister\">true</attribute>\n\t\t\t<attribute name=\"ConnectionManagerServiceName\">ConnectionManagerService</attribute>",
				"<attribute name=\"UserRegister\">true</attribute>");
		// The client library reads replies as strings, as it does in a JVM of its own; the server's
		// Log service turned that off for this shared JVM.
		XPMessageData.setDebug(true);
	}

	@AfterClass
	public static void stop() {
		TestServer.stop(publisher);
	}

	@Test
	public void subscribedClientReceivesPushKeepsAliveAndSaysBye() throws Exception {
		XPSubChannel3 ch = XPSubChannel3.open();
		ch.connect("127.0.0.1", 10081);
		ch.login("user1", "password1");
		ch.subscribeNoWait("NOTI", "ALL");
		assertEquals(Constants.Action.ADDF, ch.message(new XPMessage(), 10000).getHeader().getAction());

		ClientFrames.providerPush(null, "NOTI", "ALL", "hello");
		XPMessage push = ch.message(new XPMessage(), 10000);
		assertEquals(Constants.Action.PUSH, push.getHeader().getAction());
		// The push's first data block carries the topic type and the pushed text as a one-element
		// list.
		XPMessageData data = (XPMessageData) push.getDatas().get(0);
		assertEquals("NOTI", data.getTopicType());
		assertEquals("[hello]", data.getMessages().toString());

		ch.unsubscribeNoWait("NOTI", "ALL");
		assertEquals(Constants.Action.DELF, ch.message(new XPMessage(), 10000).getHeader().getAction());
		ch.keepaliveNoWait();
		assertEquals(Constants.Action.KEEP, ch.message(new XPMessage(), 10000).getHeader().getAction());
		ch.bye();
		// The count is checked right after bye, with no wait, so the server must have released the
		// client by the time bye returns.
		assertEquals(0, publisher.getClientNumber());
	}

	@Test
	public void versionThreeFrameIsRefused() throws Exception {
		// This listener speaks version 2 only, so an AUTH framed as version 3 with a project id
		// gets PROTOCOL_VERSION_ERROR.
		try (ClientFrames client = new ClientFrames(10081, 3)) {
			client.send("AUTH", "PRO#1", "user1", "password1");
			String reply = client.read();
			assertTrue(reply, reply.startsWith("AUTHNG\u0011PROTOCOL_VERSION_ERROR"));
		}
	}

	@Test
	public void lengthAboveTheMessageMaximumClosesTheConnection() throws Exception {
		// As for version 3: -1 means the read after an oversized length found the stream closed.
		assertEquals(-1, ClientFrames.readAfterLengthAboveTheMaximum(10081, 2));
	}
}
