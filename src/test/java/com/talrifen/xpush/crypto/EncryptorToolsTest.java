/*
 * Tests the encryption tools end to end around one server. Setup copies the shipped definition,
 * switches to the encrypting authenticator, adds a certificate service if the definition has none,
 * and runs the DBCP and certificate tools twice on the copy. It then starts a server whose
 * definition text is replaced wholesale by the rewritten one, with encrypt.key set. The tests
 * check the rewritten text, the values the services decrypt at start, and tool output captured
 * through a swapped System.out.
 */
package com.talrifen.xpush.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrifen.xpush.ClientFrames;
import com.talrifen.xpush.TestDatabase;
import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.service.certificate.CertificateService;
import com.talrifen.xpush.service.certificate.PasswordDecryptor;
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.dbConPool.DbcpUserInfoEncryptor;
import com.talrifen.xpush.service.monitor.PropertyEncryptor;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;
import com.talrifen.xpush.service.webPush.CertificatesPasswordEncryptor;
import com.talrifen.xpush.service.webPush.SSLEncryptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The encryptor tools as an operator runs them with a key of his own: the two definition tools on
 * a copy of the shipped definition (with a certificate service as a TLS setup adds it), which the
 * server then starts with -Dencrypt.key; the printing tools' output decrypted again by the
 * services.
 */
public class EncryptorToolsTest {
	/**
	 * The same key goes to every tool and, through encrypt.key, to the server, so what the tools
	 * encrypt the services can decrypt.
	 */
	private static final String KEY = "operator-key";
	/**
	 * Holds the password in clear with IsEncrypted false; the certificate tool is expected to
	 * replace both.
	 */
	private static final String CERTIFICATE = "<service name=\"CertificateService\" code=\"com.talrifen.xpush.service.certificate.CertificateService\">\n"
			+ "\t\t\t<attribute name=\"Path\">conf/keystore.jks</attribute>\n\t\t\t<attribute name=\"Password\">store-secret</attribute>\n"
			+ "\t\t\t<attribute name=\"IsEncrypted\">false</attribute>\n"
			+ "\t\t\t<attribute name=\"CertificatesPasswordEncryptorClassName\">com.talrifen.xpush.crypto.XPushPBEStringEncryptor</attribute>\n"
			+ "\t\t</service>\n\t\t";
	private static String shipped;
	private static String definition;
	private static String rewritten;
	private static MiPlatformPublisherService publisher;

	@BeforeClass
	public static void start() throws Exception {
		// The DBCP test opens a real connection with the decrypted credentials, so the database
		// must answer.
		TestDatabase.ensure();
		shipped = new String(Files.readAllBytes(new File("conf/xpush_config.xml").toPath()), StandardCharsets.UTF_8);
		File copy = new File("target/test-home/encryptor-tools/conf/xpush_config.xml");
		copy.getParentFile().mkdirs();
		definition = shipped.replace(">com.talrifen.xpush.fw.service.auth.UserPropertiesAuthenticator<",
				">com.talrifen.xpush.fw.service.auth.UserPropertiesEncryptAuthenticator<");
		if (!definition.contains("<service name=\"CertificateService\"")) {
			definition = definition.replace("<service name=\"Publisher\"", CERTIFICATE + "<service name=\"Publisher\"");
		}
		Files.write(copy.toPath(), definition.getBytes(StandardCharsets.UTF_8));
		// The tools take their definition from this home, target/test-home/encryptor-tools.
		System.setProperty("xpush.home", copy.getParentFile().getParent());
		DbcpUserInfoEncryptor.main(new String[] {KEY});
		CertificatesPasswordEncryptor.main(new String[] {KEY});
		// a second run, on the definition the first one encrypted
		DbcpUserInfoEncryptor.main(new String[] {KEY});
		CertificatesPasswordEncryptor.main(new String[] {KEY});
		// Captured after the second run, so the start below also shows that a repeated run leaves
		// the blocks usable.
		rewritten = new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8);

		System.setProperty("encrypt.key", KEY);
		// Passing the whole shipped text as the only old value swaps the entire definition for the
		// rewritten one. This works because TestServer.start requires that text to be present. The
		// server runs in its own encryptors home.
		publisher = TestServer.start("encryptors", shipped, rewritten);
	}

	@AfterClass
	public static void stop() {
		TestServer.stop(publisher);
		// Cleared so that later classes in the same JVM start without the key.
		System.clearProperty("encrypt.key");
	}

	static Object service(String name) {
		return ServiceManagerFactory.findManager("PushServer").getServiceObject(name);
	}

	/** What a tool's main prints. */
	static String printed(String className, String... args) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is buffered as UTF-8 with autoflush, and the finally block restores the console
		// even when main throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			// The cast to Object passes args as the single String[] parameter rather than
			// spreading it as varargs.
			Class.forName(className).getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			System.setOut(console);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void rewrittenDbcpAndCertificateBlocksAreDecryptedAtStart() throws Exception {
		// Cuts out the DbcpService block up to its first </service>.
		String dbcp = rewritten.substring(rewritten.indexOf("<service name=\"DbcpService\""));
		dbcp = dbcp.substring(0, dbcp.indexOf("</service>"));
		assertTrue(dbcp, dbcp.contains("<attribute name=\"isEncrypted\">true<"));
		assertFalse(dbcp, dbcp.contains(">xpush<"));
		// The text before DbcpService and from Publisher onward must match the input, so the tools
		// changed only the blocks in between.
		assertTrue(rewritten.startsWith(definition.substring(0, definition.indexOf("<service name=\"DbcpService\""))));
		assertTrue(rewritten.endsWith(definition.substring(definition.indexOf("<service name=\"Publisher\""))));
		assertFalse(rewritten.contains("store-secret"));

		try (Connection connection = ((DBCPService) service("DbcpService")).getConnection()) {
			assertTrue(connection.isValid(5));
		}
		// The service reports the clear password even though the definition holds only its
		// encrypted form.
		assertEquals("store-secret", ((CertificateService) service("CertificateService")).getPassword());
	}

	@Test
	public void propertyEncryptorValueAuthenticatesAgainstTheEncryptedUserProperties() throws Exception {
		String printed = printed(PropertyEncryptor.class.getName(), "password1", KEY);
		assertTrue(printed, printed.startsWith("encrypt : "));
		// substring(10) drops the "encrypt : " prefix, which is ten characters long; the file is
		// overwritten with just this user.
		Files.write(new File("target/test-home/encryptors/conf/user.properties").toPath(),
				("user1=" + printed.substring(10).trim() + "\n").getBytes(StandardCharsets.UTF_8));
		// Version 3 framing on the Publisher's port; the AUTH fields are project id, user and
		// password.
		try (ClientFrames client = new ClientFrames(10081, 3)) {
			client.send("AUTH", "PRO#1", "user1", "password1");
			String reply = client.read();
			assertTrue(reply, reply.startsWith("AUTHOK"));
		}
	}

	/** No built-in key stands in for a missing one: each tool prints its usage instead. */
	@Test
	public void toolsWithoutTheKeyEncryptNothing() throws Exception {
		// Without the key argument, each tool prints a usage line starting with "arguments: ".
		assertTrue(printed(DbcpUserInfoEncryptor.class.getName()).startsWith("arguments: "));
		assertTrue(printed(CertificatesPasswordEncryptor.class.getName()).startsWith("arguments: "));
		assertTrue(printed(PropertyEncryptor.class.getName(), "password1").startsWith("arguments: "));
		assertTrue(printed(SSLEncryptor.class.getName(), "store-secret").startsWith("arguments: "));
	}

	@Test
	public void sslEncryptorAndSampleCiphersDecryptAgain() throws Exception {
		String printed = printed(SSLEncryptor.class.getName(), "store-secret", KEY);
		assertTrue(printed, printed.startsWith("encrypt : "));
		// The printed cipher, with its prefix dropped, decrypts back to the input through the
		// encryptor class that the certificate block names.
		assertEquals("store-secret", PasswordDecryptor.newInstance(new XPushPBEStringEncryptor()).decryptPassword(printed.substring(10).trim()));

		// The class is looked up by its bare name, so it lives in the default package.
		printed = printed("EncryptorSample");
		assertTrue(printed, printed.contains("decrypt : <PASSWORD>"));
	}
}
