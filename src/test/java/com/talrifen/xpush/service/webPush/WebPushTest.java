/*
 * Starts the shipped "webpush" definition once for the class and drives it in three ways. The v28x
 * demo program runs under Console, and its printed lines are awaited. Raw SockJS WebSocket frames
 * go through java.net.http and are parsed with Jackson. A provider connection on 10082 sends
 * pushes. provideReliable and awaitState are also used by TlsListenersTest, and they need a
 * running PushServer manager and the test database.
 */
package com.talrifen.xpush.service.webPush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.talrifen.xpush.ClientFrames;
import com.talrifen.xpush.TestDatabase;
import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.api.PushMessageProvider;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.fw.service.queue.MonitorablePushMessageQueueService;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped definition: the v28x web client (version 3, project id) over SockJS WebSocket on
 * the WebPublisher port.
 */
public class WebPushTest {
	private static final ObjectMapper mapper = new ObjectMapper();
	private static MiPlatformPublisherService publisher;

	@BeforeClass
	public static void start() throws Exception {
		TestDatabase.ensure();
		TestDatabase.update("delete from t_user_message where USER_ID=?", "user1");
		TestDatabase.update("delete from t_topic where USER_ID=?", "user1");
		// The buffer is reset only here, so later awaits also search lines printed by earlier
		// tests; the unique reliable message ids keep those matches specific.
		Console.capture();
		publisher = TestServer.start("webpush");
	}

	@AfterClass
	public static void stop() {
		TestServer.stop(publisher);
		Console.restore();
	}

	/** Puts a reliable message on the publisher's queue the way the provider side does. */
	static String provideReliable(String projectId, String topicType, String topicId, String text) {
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.RELI);
		// A fresh id per call lets callers match the client's RELI and RECT lines and the database
		// row to this message alone.
		data.generateMessageId();
		data.setProjectID(projectId);
		data.setTopic(topicType, topicId);
		data.setRecvTimeMilisec(System.currentTimeMillis());
		data.addField(text);
		// compile runs after every field is set, just before the message is queued.
		data.compile();
		((MonitorablePushMessageQueueService) ServiceManagerFactory.findManager("PushServer")
				.getServiceObject("PublisherPushMessageQueue")).push(new PublishableMessage(data));
		// The id also selects the t_user_message row that awaitState polls.
		return data.getMessageId();
	}

	/** Waits (10 s at most) for the user's row of a message: state, received, read. */
	static void awaitState(String expected, String user, String id) throws Exception {
		String rows = null;
		// The first pass always queries, since rows starts null. After that it sleeps 100 ms
		// before each retry, for at most 100 queries, or about 10 s. The assertion then shows the
		// last result, for example "[]" when no row exists.
		for (int i = 0; i < 100 && !expected.equals(rows); i++, Thread.sleep(100)) {
			// Booleans come back as 1 or 0, so a delivered and read message looks like "[[2, 1,
			// 1]]".
			rows = TestDatabase.rows("select MESSAGE_STATE, RECEIVED_DATE is not null, RECEIPTED_DATE is not null"
					+ " from t_user_message where USER_ID=? and MESSAGE_ID=?", user, id).toString();
		}
		assertEquals(expected, rows);
	}

	@Test
	public void webClientSubscribesReceivesPushAndReliableMessagesAndKeepsAlive() throws Exception {
		Console.run("v28x.DemoWebSocketClientWithProjectID", "127.0.0.1", "10080", "user1", "password1", "PRO#1", "False");
		Console.await("ADDF : OK, TopicType:NOTI, TopicId:ALL");
		Console.await("report ADUI : OK");
		Console.await("KEEP");
		// Only the demo client's session is open at this point.
		assertEquals(1, publisher.getClientNumber());

		ClientFrames.providerPush("PRO#1", "NOTI", "ALL", "hello");
		Console.await("[READ MESSAGE] -> Action:PUSH, TopicType:NOTI, TopicId:ALL, Message:[hello]");

		String id = provideReliable("PRO#1", "NOTI", "ALL", "reliable");
		Console.await("[READ MESSAGE] -> Action:RELI, MessageID:" + id + ", TopicType:NOTI, TopicId:ALL, Message:[reliable]");
		Console.await("RECT : OK, ProjectID:PRO#1, MessageID:" + id);
		awaitState("[[2, 1, 1]]", "user1", id);
	}

	@Test
	public void sockJsClientIsRefusedOrLoggedInAndClosingEndsItsSession() throws Exception {
		int before = publisher.getClientNumber();
		BlockingQueue<String> frames = new LinkedBlockingQueue<String>();
		// This socket stays open unclosed; it shares the frames queue with the next one, which
		// works because each reply is consumed before the next socket opens.
		WebSocket ws = open("refused", frames);
		ws.sendText(send("{\"Action\":\"AUTH\",\"ID\":\"user2\",\"PW\":\"wrong\",\"ProjectID\":\"PRO#1\"}"), true);
		// A wrong password answers NG.
		assertEquals("NG", reply(frames).get("Result"));

		ws = open("plain", frames);
		ws.sendText(send("{\"Action\":\"AUTH\",\"ID\":\"user2\",\"PW\":\"password2\",\"ProjectID\":\"PRO#1\"}"), true);
		assertEquals("OK", reply(frames).get("Result"));
		// Only the successful login adds a client.
		assertEquals(before + 1, publisher.getClientNumber());
		ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
		// Closing ends the session asynchronously, so the count is polled for up to 10 s before
		// the check.
		for (int i = 0; i < 100 && publisher.getClientNumber() != before; i++) {
			Thread.sleep(100);
		}
		assertEquals(before, publisher.getClientNumber());
	}

	/** One provider PUSH handed to two web clients at once: each gets its fields once. */
	@Test
	public void twoWebClientsEachGetThePushFieldsOnce() throws Exception {
		List<BlockingQueue<String>> clients = new ArrayList<BlockingQueue<String>>();
		for (String user : new String[] {"user1", "user2"}) {
			BlockingQueue<String> frames = new LinkedBlockingQueue<String>();
			WebSocket ws = open("two-" + user, frames);
			ws.sendText(send("{\"Action\":\"AUTH\",\"ID\":\"" + user + "\",\"PW\":\"" + user.replace("user", "password")
					+ "\",\"ProjectID\":\"PRO#1\"}"), true);
			assertEquals("OK", reply(frames).get("Result"));
			ws.sendText(send("{\"Action\":\"ADDF\",\"TopicType\":\"NOTI\",\"TopicId\":\"TWO\"}"), true);
			assertEquals("OK", reply(frames).get("Result"));
			clients.add(frames);
		}
		PushMessageProvider provider = new PushMessageProvider();
		provider.connect("127.0.0.1", 10082, "user1", "password1");
		// Sends 20 messages, so any uneven hand-off between servants shows up in at least one of
		// them.
		for (int i = 0; i < 20; i++) { // the servants race for each message
			PushMessage message = new PushMessage();
			message.setProjectID("PRO#1");
			message.addTopic("NOTI", "TWO");
			message.addData("web push one");
			message.addData("two");
			provider.sendPushMessage(message);
		}
		provider.close();
		for (int i = 0; i < 20; i++) {
			for (BlockingQueue<String> frames : clients) {
				// Each client must yield 20 frames whose Message is exactly the two fields in
				// order. A missing frame fails after 10 s inside reply, and a frame with fields
				// repeated or lost fails the comparison.
				assertEquals(Arrays.asList("web push one", "two"), reply(frames).get("Message"));
			}
		}
	}

	/** A WebSocket as sockjs-client opens it; its text frames go to frames. */
	private static WebSocket open(String session, final BlockingQueue<String> frames) throws Exception {
		WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:10080/XPUSH/000/" + session + "/websocket"), new WebSocket.Listener() {
					@Override
					public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
						frames.add(data.toString());
						// The java.net.http WebSocket delivers only what is requested, so each
						// text frame asks for the next; without this only the first frame would
						// arrive.
						webSocket.request(1);
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
		// The SockJS open frame "o" must come first, before any message is sent.
		assertEquals("o", frames.poll(10, TimeUnit.SECONDS));
		return ws;
	}

	/** sockjs-client's form: a JSON array of JSON strings, without the "a" of server frames. */
	private static String send(String message) throws Exception {
		// For example, {"Action":"KEEP"} becomes ["{\"Action\":\"KEEP\"}"].
		return mapper.writeValueAsString(new String[] {message});
	}

	/** The first message of the next "a" frame, heartbeats skipped. */
	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> reply(BlockingQueue<String> frames) throws Exception {
		String frame;
		do {
			// A null after 10 s fails the assertion below, so a silent server cannot hang the
			// test.
			frame = frames.poll(10, TimeUnit.SECONDS);
			assertNotNull(frame);
		} while (!frame.startsWith("a"));
		// For a frame a["{\"Result\":\"OK\"}"], strips the "a", reads the string array, then
		// parses its first element into a map; any further messages in the same frame are dropped.
		return mapper.readValue(mapper.readValue(frame.substring(1), String[].class)[0], HashMap.class);
	}
}
