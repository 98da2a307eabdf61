/*
 * Runs a gateway on 2195 and 2196 that refuses two of three device tokens. It then starts a server
 * whose definition swaps in the binary connector, turns the feedback service on and uses the
 * sample formatter. The first test registers three devices and provides one OMNT message. It then
 * waits for the send history, the device register, the frames the gateway got and the failure
 * passed to the EtcProcessor. The second test drives ApnsServer directly through a local SOCKS
 * listener that answers the proxy handshake and then plays the gateway's side of TLS.
 */
package com.talrifen.xpush.service.notification;

import static com.talrifen.xpush.service.notification.NotificationFixture.HISTORY;
import static com.talrifen.xpush.service.notification.NotificationFixture.REGISTER;
import static com.talrifen.xpush.service.notification.NotificationFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.apns.ApnsServer;
import com.talrifen.xpush.apns.type.Notification;
import com.talrifen.xpush.apns.type.StatusCode;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.apns.ApnsGatewayStandIn;

/**
 * The binary connector (XPushApnsConnector_binary) with the feedback service read after each
 * send, against the gateway stand-in; OMNT messages, formatted by the sample formatter.
 */
public class ApnsBinaryTest {
	/**
	 * Three 32-byte hex tokens that differ only in their first byte.
	 */
	static final String OK = "b0b1b2b3b4b5b6b7b8b9babbbcbdbebfc0c1c2c3c4c5c6c7c8c9cacbcccdcecf";
	static final String DEAD = "d0" + OK.substring(2);
	static final String GONE = "e0" + OK.substring(2);

	private static MiPlatformPublisherService publisher;
	private static ApnsGatewayStandIn gateway;
	private static String keyStore;

	@BeforeClass
	public static void start() throws Exception {
		NotificationFixture.clean("bin");
		keyStore = NotificationFixture.keyStore("binary");
		// Gateway and feedback ports, with DEAD and GONE as the tokens to refuse.
		gateway = new ApnsGatewayStandIn(2195, 2196, keyStore, NotificationFixture.PASSWORD, Arrays.asList(DEAD, GONE)).start();
		List<String> changes = NotificationFixture.keyStoreAndEtcProcessor(keyStore);
		// Old and new definition text in pairs: connector class, feedback flag and formatter
		// class.
		changes.addAll(Arrays.asList(
				"connector.XPushApnsConnector</attribute>", "connector.XPushApnsConnector_binary</attribute>",
				"<attribute name=\"FeedbackService\">false</attribute>", "<attribute name=\"FeedbackService\">true</attribute>",
				"com.talrifen.xpush.service.notification.NotificationFormatterPropertiesImpl", "NotificationFormatterSample"));
		publisher = TestServer.start("apns-binary", changes.toArray(new String[0]));
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop(publisher);
		gateway.stop();
		NotificationFixture.clearTrust();
	}

	@Test
	public void gatewayGetsTheFramesAndDeadTokensComeBackByErrorAndFeedback() throws Exception {
		NotificationFixture.subscribe("binA", "bin1");
		NotificationFixture.device("binA", OK, "1");
		NotificationFixture.device("binA", DEAD, "1");
		// not subscribed: only the feedback service tells of it
		NotificationFixture.device("binB", GONE, "1");
		// The returned message id keys the history rows checked below.
		String id = NotificationFixture.provide(Constants.Action.OMNT, "bin1", "hello");

		// OK is recorded with result 2 and no error, DEAD with 0 and InvalidToken; GONE has no row
		// because binB subscribed to nothing.
		await("[[" + OK + ", 2, NoErrorsEncountered], [" + DEAD + ", 0, InvalidToken]]", HISTORY, id);
		// Both refused tokens end inactive: DEAD through the error response, GONE only through
		// feedback.
		await("[[N]]", REGISTER, DEAD);
		await("[[N]]", REGISTER, GONE);
		assertEquals("[[Y]]", com.talrifen.xpush.TestDatabase.rows(REGISTER, OK).toString());

		// The gateway records each frame it decoded; status 0 is the one for the accepted token.
		ApnsGatewayStandIn.Notification sent = gateway.received().stream().filter(n -> OK.equals(n.token)).findFirst().get();
		assertEquals(0, sent.status);
		JSONObject payload = new JSONObject(sent.payload);
		// The alert text and the prefix and param01 arrays come from the sample formatter.
		assertEquals("신규메시지가 왔습니다.", payload.getJSONObject("aps").get("alert"));
		assertEquals("[\"prefix\"]", payload.get("prefix").toString());
		assertEquals("[\"user parameter 01\"]", payload.get("param01").toString());
		// The failure line joins message id, token, device owner, status and topic with '|'.
		await("the failure at the EtcProcessor", () -> NotificationFixture.FAILED.contains(id + "|" + DEAD + "|binA|InvalidToken|bin1"));
	}

	/**
	 * ApnsServer, whose gateway address is fixed, reached through a SOCKS proxy played here: a
	 * refused connection answers null, and an answered send closes its socket.
	 */
	@Test
	public void apnsServerAnswersNullWhenRefusedAndClosesItsSocket() throws Exception {
		ApnsServer server = ApnsServer.open(keyStore, NotificationFixture.PASSWORD);
		// Binding and then closing a port gives an address that refuses connections, so the
		// proxied connect fails and the send answers null.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		server.getSslConnection().setProxy(new Proxy(Proxy.Type.SOCKS, closed.getLocalSocketAddress()));
		assertNull(server.sendNotification(new Notification(), true));

		// The same PKCS12 key store gives the listener its certificate for the TLS side.
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			store.load(in, NotificationFixture.PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, NotificationFixture.PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		try (ServerSocket socks = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.getSslConnection().setProxy(new Proxy(Proxy.Type.SOCKS, socks.getLocalSocketAddress()));
			// SOCKS5 greeting and CONNECT, then the gateway's side: InvalidToken, then wait for the close
			FutureTask<Integer> peer = new FutureTask<Integer>(() -> {
				try (Socket s = socks.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					// SOCKS5 greeting: version, method count, then the methods; the reply selects
					// version 5 with no authentication.
					in.read();
					in.readFully(new byte[in.read()]);
					s.getOutputStream().write(new byte[] { 5, 0 });
					// CONNECT header of version, command and reserved byte. The address type then
					// sets the length: 4 for IPv4, 16 for IPv6, or else a length byte for a name,
					// plus 2 port bytes.
					in.readFully(new byte[3]);
					int type = in.read();
					in.readFully(new byte[(type == 1 ? 4 : type == 4 ? 16 : in.read()) + 2]);
					// Success reply carrying a zero IPv4 address and port 0.
					s.getOutputStream().write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
					// This overload layers a server-mode TLS socket over the accepted connection;
					// null means no bytes were consumed ahead of the handshake.
					SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(s, null, true);
					DataInputStream frame = new DataInputStream(tls.getInputStream());
					// Frame: one command byte, a 4-byte length, then that many bytes of data.
					frame.read();
					frame.readFully(new byte[frame.readInt()]);
					// Error response: command 8, status 8, then a 4-byte identifier; the client
					// maps this status to InvalidToken, as asserted below.
					tls.getOutputStream().write(new byte[] { 8, 8, 0, 0, 0, 7 });
					tls.setSoTimeout(5000);
					// Returns -1 once the client closes its side; if that takes more than 5 s the
					// read times out, and the exception fails the future.
					return frame.read();
				}
			});
			new Thread(peer).start();
			assertEquals(StatusCode.InvalidToken, server.sendNotification(new Notification(), true).getStatus());
			// -1 from the peer shows the server closed its socket after reading the answer.
			assertEquals(-1, (int) peer.get(10, TimeUnit.SECONDS));
		}
	}
}
