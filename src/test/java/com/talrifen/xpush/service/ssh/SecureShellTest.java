/*
 * Checks the SSH monitor shell on port 10084. A wrong password must be refused, an agent start
 * with a non-numeric port must be rejected, and a valid agent start must load the agent. start()
 * launches the server and then writes a jar holding only the XPushAgent class. The test afterwards
 * reads the server log for the arguments the agent recorded.
 */
package com.talrifen.xpush.service.ssh;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.future.AuthFuture;
import org.apache.sshd.client.session.ClientSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import xpushagent.XPushAgent;

/**
 * The SSH shell of the shipped definition on port 10084, with the stand-in monitoring agent packed
 * into <home>/conf/XPushAgent.jar (the agent logs its argument to <home>/log/xpush.log).
 */
public class SecureShellTest {
	/**
	 * The jar written here and the log read at the end of the test both live under this folder.
	 */
	private static final String HOME = "target/test-home/ssh";
	private static MiPlatformPublisherService publisher;

	@BeforeClass
	public static void start() throws Exception {
		// Deletes old logs so the log assertions can only match lines written during this run.
		FileUtils.deleteQuietly(new File(HOME, "log"));
		publisher = TestServer.start("ssh");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Agent-Class is the manifest attribute the JVM reads to find the class of an agent loaded
		// into a running VM.
		manifest.getMainAttributes().put(new Attributes.Name("Agent-Class"), XPushAgent.class.getName());
		// Copies the compiled class from the test class path into an entry whose path matches its
		// package.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(HOME, "conf/XPushAgent.jar")), manifest);
				InputStream agent = XPushAgent.class.getResourceAsStream("XPushAgent.class")) {
			jar.putNextEntry(new JarEntry("xpushagent/XPushAgent.class"));
			IOUtils.copy(agent, jar);
		}
	}

	@AfterClass
	public static void stop() {
		TestServer.stop(publisher);
	}

	@Test(timeout = 60000)
	public void agentStartLoadsTheAgentWithItsArguments() throws Exception {
		SshClient client = SshClient.setUpDefaultClient();
		client.start();
		try {
			// The first session only checks that a wrong password fails authentication within 10
			// s.
			try (ClientSession session = client.connect("user1", "127.0.0.1", 10084).verify(10000).getSession()) {
				session.addPasswordIdentity("wrong");
				AuthFuture auth = session.auth();
				auth.await(10000);
				assertFalse(auth.isSuccess());
			}
			try (ClientSession session = client.connect("user1", "127.0.0.1", 10084).verify(10000).getSession()) {
				session.addPasswordIdentity("password1");
				session.auth().verify(10000);
				try (ChannelShell shell = session.createShellChannel()) {
					shell.open().verify(10000);
					OutputStream keys = shell.getInvertedIn();
					InputStream screen = shell.getInvertedOut();
					// Reads up to the "$ " prompt, and the banner must appear before it.
					assertTrue(readUntil(screen, "$ ").contains("X-PUSH Monitor SecureShell"));
					// "notaport" sits in the port position. The trailing carriage return is the
					// Enter key.
					type(keys, "agent start 127.0.0.1 notaport monitor secret node1 10 3 5\r");
					assertNotNull(readUntil(screen, "agent command argument check"));
					// The same command with port 19999 must succeed, and the log assertions below
					// look for 19999 and node1.
					type(keys, "agent start 127.0.0.1 19999 monitor secret node1 10 3 5\r");
					assertNotNull(readUntil(screen, "agent start OK"));
					type(keys, "exit\r");
					assertTrue(shell.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 10000).contains(ClientChannelEvent.CLOSED));
				}
			}
		} finally {
			// Stops the client even when an assertion above has failed.
			client.stop();
		}
		String log = FileUtils.readFileToString(new File(HOME, "log/xpush.log"), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("XPushAgent loaded with"));
		assertTrue(log, log.contains("\"Action\" : \"start\"") && log.contains("\"MonitorServerPort\" : 19999")
				&& log.contains("\"XPushServerName\" : \"node1\""));
	}

	private static void type(OutputStream keys, String text) throws IOException {
		keys.write(text.getBytes(StandardCharsets.UTF_8));
		keys.flush();
	}

	/** The screen text up to the given ending; null when the channel closed first. */
	private static String readUntil(InputStream screen, String ending) throws IOException {
		StringBuilder text = new StringBuilder();
		// Each byte becomes one char, so the ending only matches ASCII text. Reaching end of
		// stream returns null.
		for (int b; (b = screen.read()) >= 0;) {
			text.append((char) b);
			if (text.toString().endsWith(ending)) {
				return text.toString();
			}
		}
		return null;
	}
}
