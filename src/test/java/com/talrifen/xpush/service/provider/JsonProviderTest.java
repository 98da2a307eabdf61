/*
 * Runs the shipped server with a shortened provider keep-alive and sweep and checks the JSON
 * provider protocol from three sides. These are the PushMessageProvider API, a RawProvider that
 * writes version 3 frames by hand, and a ProviderServer opened directly. subscribedClient and
 * provider are shared with the binary and text provider tests, which use the same client port and
 * provider service name. Results are read from a subscribed client, the t_message table, the
 * provider count, or the replies and end of stream on a raw socket.
 */
package com.talrifen.xpush.service.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrifen.xpush.ClientFrames;
import com.talrifen.xpush.TestDatabase;
import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.api.PushMessageProvider;
import com.talrifen.xpush.api.PushResponse;
import com.talrifen.xpush.fw.service.provider.LoginFailException;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The shipped definition: JSON providers (version 3) on port 10082, a version 3 client on 10081.
 * Provider keep-alive 1 s and a 300 ms sweep, so the liveness check can be seen.
 */
public class JsonProviderTest {
	private static MiPlatformPublisherService publisher;

	@BeforeClass
	public static void start() throws Exception {
		TestDatabase.ensure();
		// Text replacements in the definition add a 1000 ms KeepAlive attribute to the JSON
		// protocol service and lower ServantGarbageInterval from 10000 to 300, which the liveness
		// test depends on.
		publisher = TestServer.start("json-provider",
				"SocketPushMessageProviderJsonProtocolService\">", "SocketPushMessageProviderJsonProtocolService\"><attribute name=\"KeepAlive\">1000</attribute>",
				"\"ServantGarbageInterval\">10000<", "\"ServantGarbageInterval\">300<");
	}

	@AfterClass
	public static void stop() {
		TestServer.stop(publisher);
	}

	/**
	 * Looks the service up by name in the PushServer manager on each call, so it finds the
	 * instance of whichever test class's server is running.
	 */
	static SocketPushMessageProviderService provider() {
		return (SocketPushMessageProviderService) ServiceManagerFactory.findManager("PushServer").getServiceObject("SocketPushMessageProvider");
	}

	/**
	 * topics is read as type, id pairs, so NOTI, ALL, OPDT, ALL gives two subscriptions; a lone
	 * trailing entry is skipped by the bound i + 1 < length, and each ADDF must be answered ADDFOK
	 * before the next is sent.
	 */
	static ClientFrames subscribedClient(String... topics) throws IOException {
		ClientFrames client = new ClientFrames(10081, 3);
		client.send("AUTH", "PRO#1", "user2", "password2");
		assertTrue(client.read().startsWith("AUTHOK"));
		for (int i = 0; i + 1 < topics.length; i += 2) {
			client.send("ADDF", topics[i], topics[i + 1]);
			assertTrue(client.read().startsWith("ADDFOK"));
		}
		return client;
	}

	/**
	 * Topics are read as type, id pairs in the same way as subscribedClient.
	 */
	static PushMessage message(String action, String text, String... topics) {
		PushMessage message = new PushMessage();
		message.setActionType(action);
		message.setProjectID("PRO#1");
		for (int i = 0; i + 1 < topics.length; i += 2) {
			message.addTopic(topics[i], topics[i + 1]);
		}
		message.addData(text);
		return message;
	}

	/** A provider speaking raw version 3 frames. */
	static class RawProvider implements AutoCloseable {
		final Socket socket;
		final DataInputStream in;

		RawProvider(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(10000);
			in = new DataInputStream(socket.getInputStream());
		}

		void send(String json) throws IOException {
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			// The frame is byte 0, version byte 3, a 4-byte big-endian body length and the UTF-8
			// body; the 17-byte body {"Action":"KEEP"} makes a 23-byte buffer.
			socket.getOutputStream().write(ByteBuffer.allocate(6 + body.length).put((byte) 0).put((byte) 3).putInt(body.length).put(body).array());
		}

		/** A keep-alive: a frame with an empty body. */
		void keep() throws IOException {
			socket.getOutputStream().write(new byte[] {0, 3, 0, 0, 0, 0});
		}

		/** The next JSON body, or null once the server closed the connection. */
		String read() throws IOException {
			try {
				// The two header bytes are skipped without checking the version; the int after
				// them gives the body length.
				in.readShort();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				return new String(body, StandardCharsets.UTF_8);
			} catch (java.io.EOFException e) {
				return null;
			}
		}

		String auth(String id, String password) throws IOException {
			// The id and password are placed into the JSON without escaping, so they must not
			// contain quotes or backslashes.
			send("{\"Action\":\"AUTH\",\"UseProject\":true,\"ID\":\"" + id + "\",\"PW\":\"" + password + "\"}");
			return read();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	@Test
	public void pushAndMultiTopicPushReachTheSubscribedClient() throws Exception {
		try (ClientFrames client = subscribedClient("NOTI", "ALL", "OPDT", "ALL")) {
			PushMessageProvider provider = new PushMessageProvider();
			provider.connect("127.0.0.1", 10082, "user1", "password1");

			PushResponse response = provider.sendPushMessage(message("PUSH", "hello", "NOTI", "ALL"));
			assertTrue(response.toString(), response.isSucceed());
			String push = client.read();
			assertTrue(push, push.startsWith("PUSHNOTI\u0011ALL\u0011hello"));

			// A push to two topics reaches the client once per topic; both frames are searched in
			// their concatenation, so their order does not matter.
			provider.sendPushMessage(message("PUSH", "both", "NOTI", "ALL", "OPDT", "ALL"));
			String first = client.read();
			String second = client.read();
			assertTrue(first + second, (first + second).contains("PUSHNOTI\u0011ALL\u0011both"));
			assertTrue(first + second, (first + second).contains("PUSHOPDT\u0011ALL\u0011both"));
			provider.close();
		}
	}

	/** The SDK's default empty project is none: every project's clients get it; another project's do not. */
	@Test
	public void pushWithoutProjectReachesEveryProjectAndOtherProjectsStayApart() throws Exception {
		try (ClientFrames client = subscribedClient("NOTI", "ALL")) {
			PushMessageProvider provider = new PushMessageProvider();
			provider.connect("127.0.0.1", 10082, "user1", "password1");
			// The PRO#2 push goes first, so a first frame holding none shows that the other
			// project's push was never delivered.
			PushMessage other = message("PUSH", "other", "NOTI", "ALL");
			other.setProjectID("PRO#2");
			provider.sendPushMessage(other);
			PushMessage none = message("PUSH", "none", "NOTI", "ALL");
			none.setProjectID("");
			provider.sendPushMessage(none);
			String push = client.read();
			assertTrue(push, push.startsWith("PUSHNOTI\u0011ALL\u0011none"));
			provider.close();
		}
	}

	@Test
	public void reliAndOmntAreStoredAndAnsweredWithTheirIds() throws Exception {
		PushMessageProvider provider = new PushMessageProvider();
		provider.connect("127.0.0.1", 10082, "user1", "password1");
		// RELI and OMNT each answer with their own action and the id stored in t_message.
		for (String action : new String[] {"RELI", "OMNT"}) {
			PushResponse response = provider.sendPushMessage(message(action, "kept", "NOTI", "ALL"));
			assertTrue(response.toString(), response.isSucceed());
			assertEquals(action, response.getAction());
			String id = response.getMessages()[0].getMessageId();
			assertEquals("[[NOTI, ALL]]", TestDatabase.rows("select TOPIC_TYPE, TOPIC_ID from t_message where MESSAGE_ID = ?", id).toString());
		}
		provider.close();
	}

	@Test
	public void keepIsAnsweredAndByeEndsTheSession() throws Exception {
		try (RawProvider provider = new RawProvider(10082)) {
			// After a raw AUTH the provider service counts one session.
			assertTrue(provider.auth("user1", "password1").contains("\"Result\":\"OK\""));
			assertEquals(1, provider().getProviderCount());
			provider.keep();
			// A frame with an empty body is answered with a KEEP body.
			assertEquals("{\"Action\":\"KEEP\"}", provider.read());
			provider.send("{\"Action\":\"BYEC\"}");
			// BYEC gets no answer; the next read meets end of stream.
			assertEquals(null, provider.read());
		}
		assertEquals(0, provider().getProviderCount());
	}

	@Test
	public void livenessSweepKeepsLiveProvidersAndDropsSilentOnes() throws Exception {
		// live sends a keep every 250 ms for about 2.5 s while silent sends one at the start and
		// then nothing; with a 1 s keep-alive and a 300 ms sweep the server drops silent within
		// that time and keeps live.
		try (RawProvider live = new RawProvider(10082); RawProvider silent = new RawProvider(10082)) {
			live.auth("user1", "password1");
			silent.auth("user2", "password2");
			silent.keep();
			assertEquals("{\"Action\":\"KEEP\"}", silent.read());
			for (int i = 0; i < 10; i++) {
				live.keep();
				assertEquals("{\"Action\":\"KEEP\"}", live.read());
				Thread.sleep(250);
			}
			// silent sees end of stream, and only live is still counted.
			assertEquals(null, silent.read());
			assertEquals(1, provider().getProviderCount());
			// live can still push after the sweep.
			live.send("{\"Action\":\"PUSH\",\"ProjectID\":\"PRO#1\",\"Topics\":[{\"type\":\"NOTI\",\"id\":\"ALL\"}],\"Message\":[\"still here\"]}");
			assertTrue(live.read().contains("\"Result\":\"OK\""));
		}
	}

	@Test
	public void wrongPasswordWrongVersionNoSessionAndUnknownActionAreRefused() throws Exception {
		try {
			new PushMessageProvider().connect("127.0.0.1", 10082, "user1", "wrong");
			fail("logged in with a wrong password");
		} catch (LoginFailException e) {
			assertEquals("AUTH_FAIL", e.getMessage());
		}
		try (Socket socket = new Socket("127.0.0.1", 10082)) {
			socket.setSoTimeout(10000);
			// A text-format frame on the JSON port gets no answer; the connection is closed at
			// once.
			socket.getOutputStream().write("000020AUTHuser1\u0011password1\u00ff".getBytes(StandardCharsets.ISO_8859_1));
			assertEquals(-1, socket.getInputStream().read());
		}
		try (RawProvider provider = new RawProvider(10082)) {
			// RELI before AUTH is answered with its own action and SESSION_FAIL, and the
			// connection stays open for the AUTH that follows.
			provider.send("{\"Action\":\"RELI\",\"Emergency\":false,\"ExpirationDate\":-1,\"Topics\":[{\"type\":\"NOTI\",\"id\":\"ALL\"}],\"Message\":[\"x\"]}");
			String reply = provider.read();
			assertTrue(reply, reply.contains("\"Action\":\"RELI\"") && reply.contains("\"ErrorMessage\":\"SESSION_FAIL\""));
			provider.auth("user1", "password1");
			// An unknown action after login gets a HEAD reply with NO_ENTRY.
			provider.send("{\"Action\":\"XXXX\"}");
			reply = provider.read();
			assertTrue(reply, reply.contains("\"Action\":\"HEAD\"") && reply.contains("\"ErrorMessage\":\"NO_ENTRY\""));
		}
	}

	@Test
	public void lengthAboveTheMessageMaximumClosesTheConnection() throws Exception {
		assertEquals(-1, ClientFrames.readAfterLengthAboveTheMaximum(10082, 3));
	}

	/** A bind address that does not resolve fails the open, so no start is reported. */
	@Test(expected = IllegalStateException.class)
	public void unresolvableBindAddressFailsTheOpen() {
		// ProviderServer is opened directly, without the server, on a host under the reserved
		// .invalid domain, which never resolves.
		ProviderServer server = new ProviderServer();
		server.setServerInitializer(new ProviderServerInitializer());
		server.open("no.such.host.invalid", 10099, -1, -1, LoggerFactory.getLogger(JsonProviderTest.class));
	}
}
