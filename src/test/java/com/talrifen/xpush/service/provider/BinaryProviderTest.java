/*
 * Starts the server with the provider port switched from the JSON protocol to the binary protocol
 * service and checks a binary provider end to end. Tests log in as user1 with
 * PushMessageBinaryProvider and send PUSH, RELI or KEEP messages. They read the effect off a
 * subscribed version 3 client, the t_message table or the provider count of
 * SocketPushMessageProvider. Login failures and an oversized length are checked against the same
 * port.
 */
package com.talrifen.xpush.service.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrifen.xpush.ClientFrames;
import com.talrifen.xpush.TestDatabase;
import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.api.PushMessageBinaryProvider;
import com.talrifen.xpush.api.PushMessageProvider;
import com.talrifen.xpush.api.PushResponse;
import com.talrifen.xpush.fw.service.provider.LoginFailException;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The binary variant (version 4) of the provider port, as the README shows it, on port 50002.
 */
public class BinaryProviderTest {
	private static MiPlatformPublisherService publisher;

	@BeforeClass
	public static void start() throws Exception {
		TestDatabase.ensure();
		// The replacement pairs insert a SocketProviderBinaryProtocol service ahead of
		// SocketPushMessageProvider, point the provider at it instead of the JSON protocol, and
		// move its port from 10082 to 50002.
		publisher = TestServer.start("binary-provider",
				"<service name=\"SocketPushMessageProvider\"",
				"<service name=\"SocketProviderBinaryProtocol\" code=\"com.talrifen.xpush.service.provider.SocketPushMessageProviderBinaryProtocolService\">"
						+ "<attribute name=\"AuthenticatorServiceName\">Authenticator</attribute>"
						+ "<attribute name=\"InsertMsgQueueServiceName\">InsertMsgQueue</attribute>"
						+ "<depends>Authenticator</depends><depends>InsertMsgQueue</depends></service>"
						+ "<service name=\"SocketPushMessageProvider\"",
				">SocketProviderJsonProtocol<", ">SocketProviderBinaryProtocol<",
				">10082<", ">50002<");
	}

	@AfterClass
	public static void stop() {
		TestServer.stop(publisher);
	}

	/**
	 * Every message goes to project PRO#1, topic NOTI/ALL, which the client from subscribedClient
	 * listens on.
	 */
	static PushMessage message(String action, String text) {
		PushMessage message = new PushMessage();
		message.setActionType(action);
		message.setProjectID("PRO#1");
		message.setTopicType("NOTI");
		message.setTopicId("ALL");
		message.addData(text);
		return message;
	}

	@Test
	public void pushReachesTheClientReliIsStoredAndByeEndsTheSession() throws Exception {
		try (ClientFrames client = JsonProviderTest.subscribedClient("NOTI", "ALL")) {
			PushMessageBinaryProvider provider = new PushMessageBinaryProvider();
			provider.connect("127.0.0.1", 50002, "user1", "password1");
			assertEquals(1, JsonProviderTest.provider().getProviderCount());

			// PUSH gets no answer, so sendPushMessage returns null while the client still receives
			// the text.
			assertNull(provider.sendPushMessage(message("PUSH", "hello")));
			String push = client.read();
			assertTrue(push, push.startsWith("PUSHNOTI\u0011ALL\u0011hello"));

			// RELI is answered, and the answer carries the id under which the message was stored
			// in t_message.
			PushResponse response = provider.sendPushMessage(message("RELI", "kept"));
			assertTrue(response.toString(), response.isSucceed());
			String id = response.getMessages()[0].getMessageId();
			assertEquals("[[NOTI, ALL]]", TestDatabase.rows("select TOPIC_TYPE, TOPIC_ID from t_message where MESSAGE_ID = ?", id).toString());

			// KEEP also gets no answer.
			assertNull(provider.sendPushMessage(message("KEEP", "")));
			provider.close();
		}
		// A short pause lets the server notice the close before the count is read.
		Thread.sleep(200);
		assertEquals(0, JsonProviderTest.provider().getProviderCount());
	}

	@Test
	public void reliAnswerToANonAsciiTopicIdCarriesTheStoredMessageId() throws Exception {
		PushMessageBinaryProvider provider = new PushMessageBinaryProvider();
		provider.connect("127.0.0.1", 50002, "user1", "password1");
		PushMessage message = message("RELI", "kept");
		// A topic id of two non-ASCII characters must survive the binary encoding into t_message
		// and back in the answer.
		message.setTopicId("\uc804\uccb4");
		PushResponse response = provider.sendPushMessage(message);
		provider.close();
		String id = response.getMessages()[0].getMessageId();
		assertEquals("[[NOTI, \uc804\uccb4]]", TestDatabase.rows("select TOPIC_TYPE, TOPIC_ID from t_message where MESSAGE_ID = ?", id).toString());
	}

	@Test
	public void wrongPasswordAndWrongVersionAreRefused() throws Exception {
		try {
			new PushMessageBinaryProvider().connect("127.0.0.1", 50002, "user1", "wrong");
			fail("logged in with a wrong password");
		} catch (LoginFailException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("AUTH_FAIL"));
		}
		try {
			// PushMessageProvider logs in as version 3, which the binary port refuses with a
			// message naming the version.
			new PushMessageProvider().connect("127.0.0.1", 50002, "user1", "password1");
			fail("a version 3 login was taken");
		} catch (LoginFailException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("version"));
		}
	}

	@Test
	public void lengthAboveTheMessageMaximumClosesTheConnection() throws Exception {
		// -1 is end of stream: the server closed the connection after a frame announcing too long
		// a body.
		assertEquals(-1, ClientFrames.readAfterLengthAboveTheMaximum(50002, 4));
	}
}
