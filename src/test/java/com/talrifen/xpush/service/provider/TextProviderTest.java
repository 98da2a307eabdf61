package com.talrifen.xpush.service.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrifen.xpush.ClientFrames;
import com.talrifen.xpush.TestDatabase;
import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.api.PushMessageProvider;
import com.talrifen.xpush.api.PushResponse;
import com.talrifen.xpush.fw.service.provider.LoginFailException;
import com.talrifen.xpush.fw.service.provider.MobileNotification;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.provider.PushMessageSet;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.notification.NotificationFixture;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import standin.fcm.FcmStandIn;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.simple.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text variant (version 1) of the provider port, as the README shows it, with the embedded
 * provider running the project-id sample actor.
 */
public class TextProviderTest {
	private static MiPlatformPublisherService publisher;

	@BeforeClass
	public static void start() throws Exception {
		TestDatabase.ensure();
		// The replacements add the text protocol service and an EmbeddedPushMessageProvider that
		// names PublisherPushMessageQueue and the project-id sample actor, then swap the
		// provider's protocol name; the port stays 10082.
		publisher = TestServer.start("text-provider",
				"<service name=\"SocketPushMessageProvider\"",
				"<service name=\"SocketProviderProtocol\" code=\"com.talrifen.xpush.service.provider.SocketPushMessageProviderProtocolService\">"
						+ "<attribute name=\"AuthenticatorServiceName\">Authenticator</attribute>"
						+ "<attribute name=\"InsertMsgQueueServiceName\">InsertMsgQueue</attribute>"
						+ "<attribute name=\"NotificationQueueServiceName\">NotificationQueue</attribute>"
						+ "<depends>Authenticator</depends><depends>InsertMsgQueue</depends><depends>NotificationQueue</depends></service>"
						+ "<service name=\"EmbeddedPushMessageProvider\" code=\"com.talrifen.xpush.service.provider.EmbeddedPushMessageProviderService\">"
						+ "<attribute name=\"SocketProviderProtocolName\">SocketProviderProtocol</attribute>"
						+ "<attribute name=\"QueueServiceNames\">PublisherPushMessageQueue</attribute>"
						+ "<attribute name=\"EmbeddedMessageProviderActorClassName\">EmbeddedPushMessageProviderActorSampleWithProjectID</attribute>"
						+ "<depends>SocketPushMessageProvider</depends></service>"
						+ "<service name=\"SocketPushMessageProvider\"",
				">SocketProviderJsonProtocol<", ">SocketProviderProtocol<");
	}

	@AfterClass
	public static void stop() {
		TestServer.stop(publisher);
	}

	/** MONT: one notification for the device its topic names (And: FCM), answered MONT OK. */
	@Test
	public void mobileMessageReachesItsDeviceAndIsAnswered() throws Exception {
		// nanoTime makes the token new on each run, so the t_notification lookup by token matches
		// only this run's row.
		String token = "text-mont-" + System.nanoTime();
		FcmStandIn fcm = new FcmStandIn(10091, Collections.<String>emptyList()).start();
		try {
			PushMessageProvider provider = new PushMessageProvider();
			// BINARY selects the format this port accepts; without it the provider logs in as
			// version 3 and is refused, as the wrong-version test shows.
			provider.setFormat("BINARY");
			provider.connect("127.0.0.1", 10082, "user1", "password1");
			MobileNotification mont = new MobileNotification();
			// The Android OS constant sends the notification to FCM.
			mont.setOs(MobileNotification.OS_Andorid);
			mont.setDeviceToken(token);
			mont.addData("message", "hi");
			PushResponse response = provider.sendPushMessage(mont);
			assertEquals("MONT", response.getAction());
			assertTrue(response.isSucceed());
			provider.close();
			// No t_mobile row is inserted for this token, yet the notification goes out and is
			// recorded under it.
			NotificationFixture.await("[[2, NoErrorsEncountered]]", "select RESULT, ERROR_CODE from t_notification where DEVICE_TOKEN=?", token);
			assertEquals(token, ((JSONArray) fcm.received().get(0).get("registration_ids")).get(0));
		} finally {
			fcm.stop();
		}
	}

	/**
	 * In this format the message type and id set the topic, NOTI/ALL here, as the t_message row
	 * checked below shows.
	 */
	static PushMessage row(String text) {
		PushMessage message = new PushMessage();
		message.setMessageType("NOTI");
		message.setMessageId("ALL");
		message.addData(text);
		return message;
	}

	@Test
	public void batchAndReliMessagesReachTheClientAndByeEndsTheSession() throws Exception {
		try (ClientFrames client = JsonProviderTest.subscribedClient("NOTI", "ALL")) {
			PushMessageProvider provider = new PushMessageProvider();
			provider.setFormat("BINARY");
			provider.connect("127.0.0.1", 10082, "user1", "password1");
			assertEquals(1, JsonProviderTest.provider().getProviderCount());

			PushMessageSet batch = new PushMessageSet();
			batch.addMessage(row("one"));
			batch.addMessage(row("two"));
			// A PUSH batch gets no answer; each row reaches the client as its own frame, in order.
			assertNull(provider.sendPushMessage(batch));
			assertTrue(client.read().startsWith("PUSHNOTI\u0011ALL\u0011one"));
			assertTrue(client.read().startsWith("PUSHNOTI\u0011ALL\u0011two"));

			PushMessageSet reliable = new PushMessageSet();
			reliable.addMessage(row("kept"));
			reliable.setActionType("RELI");
			// A RELI batch is answered with the stored id and is also delivered to the client.
			PushResponse response = provider.sendPushMessage(reliable);
			assertTrue(response.toString(), response.isSucceed());
			String id = response.getMessages()[0].getMessageId();
			assertEquals("[[NOTI, ALL]]", TestDatabase.rows("select TOPIC_TYPE, TOPIC_ID from t_message where MESSAGE_ID = ?", id).toString());

			// Checked with contains instead of a PUSH prefix.
			assertTrue(client.read().contains("NOTI\u0011ALL\u0011kept"));

			PushMessage single = row("single");
			single.setActionType("RELI");
			// The answer to a single RELI message carries its topic.
			response = provider.sendPushMessage(single);
			assertEquals("NOTI", response.getMessages()[0].getTopic().getType());
			assertTrue(client.read().contains("NOTI\u0011ALL\u0011single"));
			provider.close();
		}
		assertEquals(0, JsonProviderTest.provider().getProviderCount());
	}

	@Test
	public void embeddedActorMessagesReachTheClient() throws Exception {
		// Subscribing to NOTI/0001 is enough: the sample actor pushes to that topic with no
		// provider connected.
		try (ClientFrames client = JsonProviderTest.subscribedClient("NOTI", "0001")) {
			String push = client.read();
			assertTrue(push, push.startsWith("PUSHNOTI\u00110001\u0011TEST\u0011PUSHED CURRENT TIME"));
		}
	}

	@Test
	public void wrongPasswordAndWrongVersionAreRefused() throws Exception {
		PushMessageProvider provider = new PushMessageProvider();
		provider.setFormat("BINARY");
		try {
			provider.connect("127.0.0.1", 10082, "user1", "wrong");
			fail("logged in with a wrong password");
		} catch (LoginFailException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("AUTH_FAIL"));
		}
		try {
			// Without setFormat the provider logs in as version 3, which this port refuses.
			new PushMessageProvider().connect("127.0.0.1", 10082, "user1", "password1");
			fail("a version 3 login was taken");
		} catch (LoginFailException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("version"));
		}
	}

	/** On a Netty pipeline a text frame is cut by its 6 length digits, then refused. */
	@Test
	public void nettyTextFrameIsCutByItsDigitsAndRefused() {
		SocketPushMessageProviderProtocolService text = new SocketPushMessageProviderProtocolService();
		// Decoder and transport share one protocol service, built here without the server.
		EmbeddedChannel channel = new EmbeddedChannel(new ProviderDecoder(text), new ProviderTransport(text));
		byte[] frame = "000020AUTHuser1\u0011password1\u00ff".getBytes(StandardCharsets.ISO_8859_1);
		// The digits 000020 announce a 20-byte body, and the first 12 bytes hold only 6 of them,
		// so nothing is decoded or written yet.
		channel.writeInbound(Unpooled.wrappedBuffer(frame, 0, 12));
		assertNull(channel.readOutbound());
		channel.writeInbound(Unpooled.wrappedBuffer(frame, 12, frame.length - 12));
		// The rest completes the 26-byte frame; the reply is a 30-byte HEAD NG body naming the
		// version error, after which the channel is closed.
		assertEquals("000030HEADNG\u0011PROTOCOL_VERSION_ERROR\u00ff", ((ByteBuf) channel.readOutbound()).toString(StandardCharsets.ISO_8859_1));
		assertTrue(!channel.isOpen());
	}

	/** The OMNT and MONT answers also go into one buffer, laid out as the socket writer sends them. */
	@Test
	public void omntAndMontAnswersSerializeIntoOneBuffer() throws Exception {
		for (Constants.Action action : new Constants.Action[] { Constants.Action.OMNT, Constants.Action.MONT }) {
			XPMessage message = new XPMessage();
			message.setAction(action);
			XPMessageData data = new XPMessageData();
			data.addField(Constants.RESULT_OK_STRING);
			data.addField("s1");
			data.compile();
			message.addData(data);
			assertEquals("000010" + action + "OK\u0011s1\u00ff", StandardCharsets.ISO_8859_1.decode(message.toByteBuffer()).toString());
		}
	}
}
