/*
 * Starts a server whose definition turns debug on and declares a socket provider protocol and an
 * embedded provider running LogProcessorSample just ahead of SocketPushMessageProvider. Stdout is
 * copied into a buffer. One test drives a client through auth, subscribe, unsubscribe and close,
 * then finds the sample's printed events for that same client address. The other subscribes to
 * OPDT/ALL and waits for the sample's periodic time push. Both tests share the buffer and it is
 * never cleared, so the assertions only look for text being present.
 */
package com.talrifen.xpush.service.logDispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrifen.xpush.ClientFrames;
import com.talrifen.xpush.TestDatabase;
import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped log dispatcher with the debug lines on, and LogProcessorSample loaded as an embedded
 * provider actor, the way the code loads actors: it prints the event it parses from each line.
 */
public class LogDispatchTest {
	private static MiPlatformPublisherService publisher;
	private static final PrintStream console = System.out;
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeClass
	public static void start() throws Exception {
		TestDatabase.ensure();
		// Each write goes to both the real console and the buffer; the methods lock this stream
		// because server threads print concurrently.
		System.setOut(new PrintStream(new OutputStream() {
			public synchronized void write(int b) {
				console.write(b);
				printed.write(b);
			}

			public synchronized void write(byte[] b, int off, int len) {
				console.write(b, off, len);
				printed.write(b, off, len);
			}
		}, true, "UTF-8"));
		// After the name come pairs of old and new definition text: debug off to on, then the
		// SocketPushMessageProvider opening tag replaced by the two new services followed by that
		// same tag.
		publisher = TestServer.start("log-dispatch",
				"<attribute name=\"DebugEnabled\">false<", "<attribute name=\"DebugEnabled\">true<",
				"<service name=\"SocketPushMessageProvider\"",
				"<service name=\"SocketProviderProtocol\" code=\"com.talrifen.xpush.service.provider.SocketPushMessageProviderProtocolService\">"
						+ "<attribute name=\"AuthenticatorServiceName\">Authenticator</attribute><depends>Authenticator</depends></service>"
						+ "<service name=\"LogProcessor\" code=\"com.talrifen.xpush.service.provider.EmbeddedPushMessageProviderService\">"
						+ "<attribute name=\"SocketProviderProtocolName\">SocketProviderProtocol</attribute>"
						+ "<attribute name=\"QueueServiceNames\">PublisherPushMessageQueue</attribute>"
						+ "<attribute name=\"EmbeddedMessageProviderActorClassName\">LogProcessorSample</attribute>"
						+ "<depends>SocketPushMessageProvider</depends></service>"
						+ "<service name=\"SocketPushMessageProvider\"");
	}

	@AfterClass
	public static void stop() {
		TestServer.stop(publisher);
		// the sample stays registered after its stop
		LogDispatcherService.eventProcessorList.removeIf(p -> p.getClass().getName().equals("LogProcessorSample"));
		System.setOut(console);
	}

	@Test
	public void subscribeUnsubscribeAndCloseReachTheProcessorAsEvents() throws Exception {
		try (ClientFrames client = new ClientFrames(10081, 3)) {
			client.send("AUTH", "PRO#1", "user1", "password1");
			assertTrue(client.read().startsWith("AUTHOK"));
			client.send("ADDF", "NOTI", "ALL");
			assertTrue(client.read().startsWith("ADDFOK"));
			client.send("DELF", "NOTI", "ALL");
			assertTrue(client.read().startsWith("DELFOK"));

			client.send("BYEC");
			assertEquals("BYEC\u00ff", client.read());
			assertNull(client.read());
		}
		String text = new String(printed.toByteArray(), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("topic subscribed\\. clientId=(/127\\.0\\.0\\.1:\\d+), messageType=NOTI, messageId=ALL").matcher(text);
		assertTrue(m.find());
		assertTrue(text.contains("topic unsubscribed. clientId=" + m.group(1) + ", messageType=NOTI, messageId=ALL"));
		assertTrue(text.contains("closed. clientId=" + m.group(1)));
	}

	/** The sample pushes the time to OPDT/ALL every second, without a project. */
	@Test
	public void sampleTimePushReachesTheSubscribedClient() throws Exception {
		try (ClientFrames client = new ClientFrames(10081, 3)) {
			client.send("AUTH", "PRO#1", "user2", "password2");
			assertTrue(client.read().startsWith("AUTHOK"));
			client.send("ADDF", "OPDT", "ALL");
			assertTrue(client.read().startsWith("ADDFOK"));
			String push = client.read();
			assertTrue(push, push.startsWith("PUSHOPDT\u0011ALL\u0011ALL\u0011PUSHED CURRENT TIME"));
		}
	}
}
