/*
 * Starts two push-server nodes of one cluster on this machine and checks that pushes sent to node
 * A reach a client connected to node B. Node A runs in the test JVM with the definition as
 * shipped. Node B runs in a child JVM started from this same class, whose main shifts its ports
 * with node(true). start() waits for the child's start marker on its merged output and then for
 * node A to see one other node, and it keeps the child's output drained. stop() closes the child's
 * standard input so node B stops before node A does.
 */
package com.talrifen.xpush.service.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrifen.xpush.ClientFrames;
import com.talrifen.xpush.TestDatabase;
import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.api.PushMessageProvider;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.service.connection.ConnectionManagerService;
import com.talrifen.xpush.service.connection.User;
import com.talrifen.xpush.service.node.hazel.NodeManagerService;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two cluster nodes on this machine from the shipped definition:
 * node A in this JVM, node B in a child JVM (manager and MBean names are fixed, one server a JVM)
 * whose listener ports are those of A plus 100.
 */
public class ClusterTest {
	private static MiPlatformPublisherService publisher;
	private static Process nodeB;

	/** The definition's changes for a node: for node B every port 1008x moved. */
	static String[] node(boolean b) throws Exception {
		// Holds pairs of strings, the text to find followed by its replacement. For example,
		// ">10081<" is followed by ">10181<".
		List<String> r = new ArrayList<String>();
		String text = new String(Files.readAllBytes(Paths.get("conf/xpush_config.xml")), StandardCharsets.UTF_8);
		// When b is false the loop never runs, so node A gets an empty array. Only ports from
		// 10080 to 10089 that appear as whole element text are paired.
		for (int port = 10080; b && port < 10090; port++) {
			if (text.contains(">" + port + "<")) {
				r.add(">" + port + "<");
				r.add(">" + (port + 100) + "<");
			}
		}
		return r.toArray(new String[r.size()]);
	}

	/** Node B: runs until its standard input closes. */
	public static void main(String[] args) {
		try {
			MiPlatformPublisherService b = TestServer.start("cluster-b", node(true));
			// start() treats this exact line as the sign that node B is up, so it must be printed
			// only after TestServer.start returns.
			System.out.println("NODE B STARTED");
			// Blocks until the parent closes the pipe, when read returns -1. Any bytes that arrive
			// are ignored.
			while (System.in.read() >= 0) {
			}
			TestServer.stop(b);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Exits even after a failure, so the child ends whatever threads are left.
		System.exit(0);
	}

	@BeforeClass
	public static void start() throws Exception {
		TestDatabase.ensure();
		// on both nodes Hazelcast listens on the loopback only and waits 1 s (not 5) before a join
		System.setProperty("hazelcast.socket.bind.any", "false");
		System.setProperty("hazelcast.wait.seconds.before.join", "1");
		publisher = TestServer.start("cluster-a", node(false));
		// The child gets the two Hazelcast settings on its command line, because
		// System.setProperty only affects this JVM. Standard error is merged into the same stream,
		// so stack traces end up in the failure log.
		nodeB = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dhazelcast.socket.bind.any=false",
				"-Dhazelcast.wait.seconds.before.join=1", "-cp", System.getProperty("java.class.path"), ClusterTest.class.getName())
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(nodeB.getInputStream(), StandardCharsets.UTF_8));
		StringBuilder log = new StringBuilder();
		// readLine returns null only when the child's output ends, which means node B died before
		// printing its marker.
		for (String line = ""; !"NODE B STARTED".equals(line);) {
			line = out.readLine();
			if (line == null) {
				fail("node B did not start:\n" + log);
			}
			log.append(line).append('\n');
		}
		// Keeps reading the child's output after start so the pipe never fills up and stalls node
		// B. The thread is a daemon so it cannot keep the test JVM alive.
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (Exception e) {
				// node B gone
			}
		});
		drain.setDaemon(true);
		drain.start();
		NodeManagerService nodes = (NodeManagerService) service("NodeManagerService");
		// Polls every 100 ms for up to 30 s until node A counts another member. The assertion
		// below then requires exactly one.
		for (long end = System.currentTimeMillis() + 30000; nodes.getAnotherNodeCount() == 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		assertEquals(1, nodes.getAnotherNodeCount());
	}

	@AfterClass
	public static void stop() throws Exception {
		if (nodeB != null) {
			// End of input makes the child's loop finish, stop node B and exit. If that takes
			// longer than 30 s the child is killed.
			nodeB.getOutputStream().close();
			if (!nodeB.waitFor(30, TimeUnit.SECONDS)) {
				nodeB.destroyForcibly();
			}
		}
		TestServer.stop(publisher);
	}

	static Object service(String name) {
		return ServiceManagerFactory.findManager("PushServer").getServiceObject(name);
	}

	@Test
	public void providerPushOnNodeAReachesClientOnNodeBWhoIsOnlineOnA() throws Exception {
		// Removes any stored "cluster" topic for user2, so the result does not depend on an
		// earlier run.
		TestDatabase.update("delete from t_topic where USER_ID='user2' and TOPIC_ID='cluster'");
		ConnectionManagerService connections = (ConnectionManagerService) service("ConnectionManagerService");
		User user = new User();
		user.setProjectID("PRO#1");
		user.setUserID("user2");
		// This connection service is node A's, since service looks up the manager in this JVM.
		assertFalse(connections.isOnline(user));
		// 10181 is node B's copy of port 10081.
		try (ClientFrames client = new ClientFrames(10181, 3)) {
			client.send("AUTH", "PRO#1", "user2", "password2");
			assertTrue(client.read().startsWith("AUTHOK"));
			client.send("ADDF", "NOTI", "ALL");
			assertTrue(client.read().startsWith("ADDFOK"));
			// The client's socket is on node B, yet node A reports the user as online.
			assertTrue(connections.isOnline(user));

			PushMessageProvider provider = new PushMessageProvider();
			// 10082 is node A's own provider port, which was not moved.
			provider.connect("127.0.0.1", 10082, "user1", "password1");
			PushMessage message = new PushMessage();
			message.setProjectID("PRO#1");
			message.addTopic("NOTI", "ALL");
			message.addData("across");
			assertTrue(provider.sendPushMessage(message).isSucceed());
			String push = client.read();
			assertTrue(push, push.startsWith("PUSHNOTI\u0011ALL\u0011across"));

			// a RELI stored on node A is relayed to B's subscriber
			client.send("ADUI", "PRO#1", "user2", "NOTI", "cluster");
			assertTrue(client.read().startsWith("ADUIOK"));
			client.send("ADDF", "NOTI", "cluster");
			assertTrue(client.read().startsWith("ADDFOK"));
			PushMessage reliable = new PushMessage();
			reliable.setProjectID("PRO#1");
			reliable.setActionType("RELI");
			reliable.addTopic("NOTI", "cluster");
			reliable.addData("relayed");
			String id = provider.sendPushMessage(reliable).getMessages()[0].getMessageId();
			assertEquals("RELI" + id + "\u0011NOTI\u0011cluster\u0011relayed\u00ff", client.read());
			provider.close();

			client.send("BYEC");
			assertEquals("BYEC\u00ff", client.read());
			// After answering BYEC, the server closes the connection, so the next read returns
			// null.
			assertNull(client.read());
		}
		assertFalse(connections.isOnline(user));
	}
}
