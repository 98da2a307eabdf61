/*
 * Runs the version 2 reliability protocol on an NIO listener, with buffering set to two pushes.
 * Through XPSubChannel3 it checks that two pushes from ClientFrames.providerPush both reach a
 * subscribed client, in order. The protocol strings from TestServer.nioClientProtocol go to
 * TestServer.start with the buffering attributes added.
 */
package com.talrifen.xpush.service.publish;

import static org.junit.Assert.assertEquals;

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
 * The version 2 NIO variant on the Publisher's own port, buffering two pushes a frame, with the
 * client library the v25x client programs use.
 */
public class ReliabilityClientTest {
	private static MiPlatformPublisherService publisher;

	@BeforeClass
	public static void start() throws Exception {
		String[] protocol = TestServer.nioClientProtocol("ReliabilityProtocol",
				"com.talrifen.xpush.service.publish.MiPlatformPublisherReliabilityProtocolService");
		// BufferingMaxCount and BufferingMaxDelay are placed inside the service element of the
		// replacement text, just before its closing tag.
		protocol[1] = protocol[1].replace("</service>", "<attribute name=\"BufferingMaxCount\">2</attribute>"
				+ "<attribute name=\"BufferingMaxDelay\">1000</attribute></service>");
		publisher = TestServer.start("v2nio", protocol);
		XPMessageData.setDebug(true);
	}

	@AfterClass
	public static void stop() {
		TestServer.stop(publisher);
	}

	@Test
	public void bufferedPushesArriveTogether() throws Exception {
		XPSubChannel3 ch = XPSubChannel3.open();
		ch.connect("127.0.0.1", 10081);
		ch.login("user1", "password1");
		ch.subscribeNoWait("NOTI", "ALL");
		// subscribeNoWait does not read the reply, so the ADDF answer is taken here, before any
		// push is sent.
		assertEquals(Constants.Action.ADDF, ch.message(new XPMessage(), 10000).getHeader().getAction());

		ClientFrames.providerPush(null, "NOTI", "ALL", "first");
		ClientFrames.providerPush(null, "NOTI", "ALL", "second");
		StringBuilder received = new StringBuilder();
		// The two pushes may come in one frame or in two, so frames are read until the second text
		// appears. The final assert then checks both the order and that nothing else arrived.
		while (received.indexOf("second") < 0) {
			XPMessage push = ch.message(new XPMessage(), 10000);
			assertEquals(Constants.Action.PUSH, push.getHeader().getAction());
			for (XPMessageData data : push.getDatas()) {
				received.append(data.getTopicType()).append(data.getMessages());
			}
		}
		assertEquals("NOTI[first]NOTI[second]", received.toString());
		ch.bye();
	}
}
