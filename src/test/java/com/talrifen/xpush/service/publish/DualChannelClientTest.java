package com.talrifen.xpush.service.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.api.PushMessageProvider;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.message.XPSubChannel;
import com.talrifen.xpush.message.XPSubscriber;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The version 1 dual-channel variant on the Publisher's own port, with the client library's
 * XPSubscriber over an XPSubChannel (control and data connection), as the README shows it.
 */
public class DualChannelClientTest {
	private static MiPlatformPublisherService publisher;
	private static XPSubChannel channel;

	@BeforeClass
	public static void start() throws Exception {
		publisher = TestServer.start("v1-dual", TestServer.nioClientProtocol("DualChannelProtocol",
				"com.talrifen.xpush.service.publish.MiPlatformPublisherDualChannelProtocolService"));
		// the client library reads replies as strings, as in a JVM of its own
		XPMessageData.setDebug(true);
	}

	@AfterClass
	public static void stop() throws Exception {
		// the server closes the client first: a dual-channel servant is not ejected when its client goes
		TestServer.stop(publisher);
		channel.close();
	}

	@Test
	public void subscriberReceivesAProvidersPush() throws Exception {
		channel = XPSubChannel.open();
		channel.connect("127.0.0.1", 10081);
		channel.login("user1", "password1");
		BlockingQueue<XPMessage> received = new LinkedBlockingQueue<XPMessage>();
		XPSubscriber subscriber = XPSubscriber.createXPSubscriber(channel, null, received);
		subscriber.subscribe("NOTI", "ALL");
		subscriber.start();

		PushMessageProvider provider = new PushMessageProvider();
		provider.connect("127.0.0.1", 10082, "user1", "password1");
		PushMessage message = new PushMessage();
		message.addTopic("NOTI", "ALL");
		message.addData("hello");
		provider.sendPushMessage(message);
		provider.close();

		XPMessage push = received.poll(10, TimeUnit.SECONDS);
		assertNotNull(push);
		assertEquals(Constants.Action.PUSH, push.getHeader().getAction());
		XPMessageData data = (XPMessageData) push.getDatas().get(0);
		assertEquals("NOTI", data.getTopicType());
		assertEquals("[hello]", data.getMessages().toString());
	}
}
