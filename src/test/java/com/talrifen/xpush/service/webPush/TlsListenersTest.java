/*
 * Checks the version 2 Netty listeners with TLS on both client ports. A fresh self-signed RSA key
 * store is made with keytool and serves as both the server's key and the clients' trust store. The
 * store password is encrypted by SSLEncryptor, read back from captured output, and handed to a
 * CertificateService added to the server definition. The string arguments to TestServer.start come
 * in pairs, each second string a variant of the first. Console's capture spans the whole class, so
 * setup must finish before any client program runs.
 */
package com.talrifen.xpush.service.webPush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrifen.xpush.ClientFrames;
import com.talrifen.xpush.TestDatabase;
import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;

import java.io.File;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The version 2 Netty variant with TLS on both client listeners: a key store made here, its
 * password given encrypted to the CertificateService; clients trust it through the standard
 * javax.net.ssl properties.
 */
public class TlsListenersTest {
	private static MiPlatformPublisherService publisher;
	private static String keyStore;
	/**
	 * A new random value each run, used as both the store and the key password, so no fixed secret
	 * is kept between runs.
	 */
	private static String password = UUID.randomUUID().toString();

	@BeforeClass
	public static void start() throws Exception {
		File home = new File("target/test-home/tls");
		home.mkdirs();
		keyStore = new File(home, "server.jks").getAbsolutePath();
		// keytool -genkeypair fails when the alias already exists, so a store left by an earlier
		// run is removed first.
		new File(keyStore).delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keyStore, "-storetype", "JKS", "-storepass", password, "-keypass", password,
				"-alias", "xpush", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start();
		// A non-zero exit means there is no usable store, so setup stops here instead of failing
		// later inside the TLS handshake.
		assertEquals(0, keytool.waitFor());
		// The self-signed store is also the trust store, so its own certificate is what clients
		// accept.
		System.setProperty("javax.net.ssl.trustStore", keyStore);
		System.setProperty("javax.net.ssl.trustStorePassword", password);

		TestDatabase.ensure();
		TestDatabase.update("delete from t_user_message where USER_ID=?", "user2");
		TestDatabase.update("delete from t_topic where USER_ID=?", "user2");
		// Gives user2 exactly one subscription, NOTI/TOBE, which the web client's ADDF and REQD
		// lines below name.
		TestDatabase.update("insert into t_topic (USER_ID, TOPIC_TYPE, TOPIC_ID) values (?, ?, ?)", "user2", "NOTI", "TOBE");

		// The password as the SSLEncryptor tool prints it; the server decrypts with -Dencrypt.key.
		Console.capture();
		// Capture is already on, so the "encrypt : <text>" line this prints is buffered;
		// encrypt.key is set before the server starts so it can decrypt with the same key.
		SSLEncryptor.main(new String[] {password, "tls-key"});
		System.setProperty("encrypt.key", "tls-key");
		String encrypted = Console.await("encrypt : ").substring("encrypt : ".length()).trim();
		// The pairs swap in the plain Netty service and drop the connection manager. The
		// CertificateService is inserted by replacing the RuntimePublisher opening tag with the
		// new service followed by that same tag. Port 10081 gains IsSSL and port 10080 gains
		// IsHttps, each depending on CertificateService.
		publisher = TestServer.start("tls",
				"MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService\"", "MiPlatformPublisherReliabilityNettyProtocolService\"",
				// the version 2 protocol has no connection manager
				"<attribute name=\"UserRegister\">true</attribute>\n\t\t\t<attribute name=\"ConnectionManagerServiceName\">ConnectionManagerService</attribute>",
				"<attribute name=\"UserRegister\">true</attribute>",
				"<service name=\"RuntimePublisher\"",
				"<service name=\"CertificateService\" code=\"com.talrifen.xpush.service.certificate.CertificateService\">"
						+ "<attribute name=\"Path\">" + keyStore + "</attribute>"
						+ "<attribute name=\"Password\">" + encrypted + "</attribute>"
						+ "<attribute name=\"IsEncrypted\">true</attribute>"
						+ "<attribute name=\"CertificatesPasswordEncryptorClassName\">com.talrifen.xpush.crypto.XPushPBEStringEncryptor</attribute>"
						+ "</service><service name=\"RuntimePublisher\"",
				"<attribute name=\"Port\">10081</attribute>",
				"<attribute name=\"Port\">10081</attribute><attribute name=\"IsSSL\">true</attribute>"
						+ "<attribute name=\"CertificateServiceName\">CertificateService</attribute><depends>CertificateService</depends>",
				"<attribute name=\"Port\">10080</attribute>",
				"<attribute name=\"Port\">10080</attribute><attribute name=\"IsHttps\">true</attribute>"
						+ "<attribute name=\"CertificateServiceName\">CertificateService</attribute><depends>CertificateService</depends>");
	}

	@AfterClass
	public static void stop() {
		TestServer.stop(publisher);
		Console.restore();
		// Clears the trust settings and key so later test classes in the same JVM do not start
		// with them.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("encrypt.key");
	}

	@Test
	public void webClientOverTlsSubscribesReceivesPushAndReliableMessagesAndKeepsAlive() throws Exception {
		// The web client is given the key store path and password for its own TLS setup.
		Console.run("v26x.DemoWebSocketClient", "127.0.0.1", "10080", "user2", "password2", keyStore, password);
		Console.await("ADDF : OK, TopicType:NOTI, TopicId:TOBE");
		Console.await("REQD : OK, UserID:user2, TopicType:NOTI, TopicId:TOBE");
		Console.await("KEEP");

		ClientFrames.providerPush(null, "NOTI", "TOBE", "hello web");
		Console.await("[READ MESSAGE] -> Action:PUSH, TopicType:NOTI, TopicId:TOBE, Message:[hello web]");

		// Reuses WebPushTest's helper, which queues straight onto this server's
		// PublisherPushMessageQueue; the project id is null because this protocol has none.
		String id = WebPushTest.provideReliable(null, "NOTI", "TOBE", "reliable web");
		Console.await("[READ MESSAGE] -> Action:RELI, MessageID:" + id + ", TopicType:NOTI, TopicId:TOBE, Message:[reliable web]");
		Console.await("RECT : OK, MessageID:" + id);
		// One row: state 2, with both the received and the receipted dates set.
		WebPushTest.awaitState("[[2, 1, 1]]", "user2", id);
	}

	@Test
	public void sslClientTalksToTheRuntimeListener() throws Exception {
		Console.run("DemoSslClient", "127.0.0.1", "10081", "user1", "password1");
		// The bracketed hex in the expected text matches the 0x11 field separator and 0xFF frame
		// end seen in the version 1 frames.
		Console.await("body: OK[0x11]/127.0.0.1:");
		Console.await("body: OK[0x11]NOTI[0x11]TOBE[0xFF]");
		ClientFrames.providerPush(null, "NOTI", "TOBE", "hello tls");
		Console.await("body: NOTI[0x11]TOBE[0x11]hello tls[0xFF]");
	}

	@Test
	public void plainTextClientsAreRefusedOnTheTlsPorts() throws Exception {
		try (ClientFrames client = new ClientFrames(10081, 2)) {
			client.send("AUTH", "user1", "password1");
			try {
				// Plain AUTH bytes are not a TLS handshake, so the server must close the
				// connection: the read gives null at end of stream, or a reset is thrown.
				assertNull(client.read());
			} catch (SocketException reset) {
				// refused as well
			}
		}
		try (Socket socket = new Socket("127.0.0.1", 10080)) {
			// A SocketTimeoutException is not a SocketException, so a server that neither answers
			// nor closes fails the test after 10 s.
			socket.setSoTimeout(10000);
			socket.getOutputStream().write("GET /XPUSH/info HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			try {
				assertEquals(-1, socket.getInputStream().read());
			} catch (SocketException reset) {
				// refused as well
			}
		}
	}
}
