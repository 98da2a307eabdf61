package com.talrifen.xpush.service.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.api.PushMessageProvider;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.message.XPMessageException;
import com.talrifen.xpush.message.XPSubChannel;
import com.talrifen.xpush.message.XPSubscriber;

import java.util.Arrays;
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

	@BeforeClass
	public static void start() throws Exception {
		String[] protocol = TestServer.nioClientProtocol("DualChannelProtocol",
				"com.talrifen.xpush.service.publish.MiPlatformPublisherDualChannelProtocolService");
		String[] replacements = Arrays.copyOf(protocol, protocol.length + 2);
		replacements[protocol.length] = "<attribute name=\"MaxServantNum\">1000</attribute>";
		replacements[protocol.length + 1] = "<attribute name=\"MaxServantNum\">2</attribute>";
		publisher = TestServer.start("v1-dual", replacements);
		// the client library reads replies as strings, as in a JVM of its own
		XPMessageData.setDebug(true);
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop(publisher);
	}

	@Test
	public void subscriberReceivesAProvidersPush() throws Exception {
		XPSubChannel channel = login();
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
		channel.close();
	}

	/** With MaxServantNum 2, a client that says BYEC and one that drops leave room for two more. */
	@Test(timeout = 30000)
	public void clientsThatLeaveAreEjected() throws Exception {
		XPSubChannel saysBye = login();
		long start = System.currentTimeMillis();
		saysBye.bye();
		assertTrue(System.currentTimeMillis() - start < 5000);
		login().close();
		for (int i = 0; i < 150 && publisher.getClientNumber() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, publisher.getClientNumber());
		XPSubChannel third = login();
		XPSubChannel fourth = login();
		third.bye();
		fourth.bye();
	}

	/** An empty field is sent like any other: the empty password gets its refusal. */
	@Test(timeout = 30000)
	public void emptyPasswordIsSentAndRefused() throws Exception {
		XPSubChannel channel = XPSubChannel.open();
		channel.connect("127.0.0.1", 10081);
		try {
			channel.login("user1", "");
			fail("logged in without a password");
		} catch (XPMessageException e) {
			// refused
		} finally {
			channel.close();
		}
	}

	/** A session id is no password: another user who names it gets no channel of that session. */
	@Test(timeout = 30000)
	public void anotherUsersSessionIdIsRefused() throws Exception {
		XPSubChannel owner = login();
		XPSubChannel other = XPSubChannel.open();
		other.connect("127.0.0.1", 10081);
		try {
			other.login("user2", owner.getSessionId());
			fail("attached to user1's session as user2");
		} catch (XPMessageException e) {
			// refused
		} finally {
			other.close();
			owner.bye();
		}
	}

	private static XPSubChannel login() throws Exception {
		XPSubChannel channel = XPSubChannel.open();
		channel.connect("127.0.0.1", 10081);
		assertTrue(channel.login("user1", "password1"));
		return channel;
	}
}
