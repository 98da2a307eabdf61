/*
 * Boots a full server for a test from a private copy of conf/. start copies the shipped files
 * under target/test-home/<name>/conf, applies the (old, new) pairs to the definition text, points
 * xpush.home at that home, builds XPushServer, then starts web management and keeps its Jetty
 * server in a static field. stop shuts down the publisher and then Jetty, so each start needs a
 * matching stop before the next one.
 */
package com.talrifen.xpush;

import com.talrifen.xpush.server.XPushServer;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.mortbay.jetty.Server;

/**
 * Starts the shipped service definition behind the licence check, as main does after it: a copy
 * of conf/ in a home of its own, the definition text changed by the given (old, new) pairs.
 */
public class TestServer {
	public static MiPlatformPublisherService start(String name, String... replacements) throws Exception {
		File conf = new File("target/test-home/" + name + "/conf");
		conf.mkdirs();
		for (File f : new File("conf").listFiles()) {
			Files.copy(f.toPath(), new File(conf, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		File definition = new File(conf, "xpush_config.xml");
		String text = new String(Files.readAllBytes(definition.toPath()), StandardCharsets.UTF_8);
		// The i + 1 bound walks the list in pairs and ignores an odd trailing element; four
		// arguments run with i = 0 and i = 2.
		for (int i = 0; i + 1 < replacements.length; i += 2) {
			// Failing on absent text stops a stale pair from leaving the definition silently
			// unchanged.
			if (!text.contains(replacements[i])) {
				throw new IllegalArgumentException("not in the definition: " + replacements[i]);
			}
			// Every occurrence is replaced, and each later pair sees the text that the earlier
			// pairs already changed.
			text = text.replace(replacements[i], replacements[i + 1]);
		}
		Files.write(definition.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// The home is the parent of the copied conf, set before the server is built from that
		// copy.
		System.setProperty("xpush.home", conf.getParentFile().getAbsolutePath());
		new XPushServer(definition.getAbsolutePath());
		MiPlatformPublisherService publisher = (MiPlatformPublisherService) ServiceManagerFactory
				.findManager("PushServer").getServiceObject("Publisher");
		jetty = XPushServer.WebManagementStart(publisher);
		return publisher;
	}

	/**
	 * The changes that run an NIO client protocol (service name, class) on the Publisher's own port
	 * 10081 in place of the Netty RuntimePublisher's MiPlatformProtocol.
	 */
	public static String[] nioClientProtocol(String name, String code) {
		// Order matters because the pairs apply one after another: every Port 10081 first becomes
		// 0, and then the one followed by ContainerNum is set back to 10081. Likewise, the
		// ProtocolServiceName before PublishContainer takes the new name, and all remaining
		// MiPlatformProtocol references become V3Protocol. The first pair inserts the new service
		// ahead of V3Protocol.
		return new String[] {
				"<service name=\"MiPlatformProtocol\" ", "<service name=\"" + name + "\" code=\"" + code + "\">"
						+ "<attribute name=\"AuthenticatorServiceName\">Authenticator</attribute></service><service name=\"V3Protocol\" ",
				"<attribute name=\"ProtocolServiceName\">MiPlatformProtocol</attribute>\n\t\t\t<attribute name=\"PublishContainer",
				"<attribute name=\"ProtocolServiceName\">" + name + "</attribute>\n\t\t\t<attribute name=\"PublishContainer",
				"<depends>MiPlatformProtocol</depends>", "<depends>" + name + "</depends>",
				"<attribute name=\"ProtocolServiceName\">MiPlatformProtocol</attribute>", "<attribute name=\"ProtocolServiceName\">V3Protocol</attribute>",
				"<attribute name=\"Port\">10081</attribute>", "<attribute name=\"Port\">0</attribute>",
				"<attribute name=\"Port\">0</attribute>\n\t\t\t<attribute name=\"ContainerNum\">", "<attribute name=\"Port\">10081</attribute>\n\t\t\t<attribute name=\"ContainerNum\">"};
	}

	private static Server jetty;

	public static void stop(MiPlatformPublisherService publisher) {
		// The null check lets an @AfterClass run after a start that failed.
		if (publisher != null) {
			publisher.shutdown();
		}
		if (jetty != null) {
			try {
				jetty.stop();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Clearing the field makes a second stop skip Jetty.
			jetty = null;
		}
	}
}
