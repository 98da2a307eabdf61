package com.talrifen.xpush.service.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrifen.xpush.ClientFrames;
import com.talrifen.xpush.TestDatabase;
import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.fw.service.log.LogService;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;
import com.talrifen.xpush.tool.AdminTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped definition with JMX and the system monitor on, the status report written every
 * 200 ms, and debug records (which the trace shows): the monitor console on 10083, AdminTool, JMX on
 * 10085, the status and log files.
 */
public class PushMonitorTest {
	private static final String HOME = "target/test-home/monitor";
	private static MiPlatformPublisherService publisher;

	@BeforeClass
	public static void start() throws Exception {
		TestDatabase.ensure();
		// Removes u9's rows from an earlier run, so the added counts and row lists start from
		// empty.
		TestDatabase.update("delete from t_topic where USER_ID=?", "u9");
		// Deleting the log directory means the file test only sees files this run writes.
		FileUtils.deleteQuietly(new File(HOME, "log"));
		publisher = TestServer.start("monitor",
				"MiPlatformPublisherService\">",
				"MiPlatformPublisherService\"><attribute name=\"ServerBindAddress\">127.0.0.1</attribute>"
						+ "<attribute name=\"IsJMX\">true</attribute><attribute name=\"IsSystemMonitor\">true</attribute>"
						+ "<attribute name=\"JMXrmiRegistryPort\">10085</attribute><attribute name=\"JMXrmiServerPort\">10086</attribute>",
				"<attribute name=\"RecordingPeriod\">30000</attribute>", "<attribute name=\"RecordingPeriod\">200</attribute>");
		// debug records, which show the pushes in the trace
		((LogService) ServiceManagerFactory.findManager("PushServer").getServiceObject("Log")).setDebugEnabled(true);
	}

	@AfterClass
	public static void stop() {
		TestServer.stop(publisher);
	}

	@Test
	public void consoleShowsStatusTracesPushesAndFindsUsers() throws Exception {
		// One push client and two consoles: the first console is taken by the streaming trace, so
		// the push is issued from the second.
		try (ClientFrames client = new ClientFrames(10081, 3);
				ConsoleClient console = ConsoleClient.login("user1", "password1");
				ConsoleClient pusher = ConsoleClient.login("user2", "password2")) {
			client.send("AUTH", "PRO#1", "user2", "password2");
			assertTrue(client.read().startsWith("AUTHOK"));
			client.send("ADDF", "NOTI", "ALL");
			assertTrue(client.read().startsWith("ADDFOK"));

			// Total Client Count = 1 holds only while this test's client is the sole connection.
			String status = console.command("show status 1");
			assertTrue(status, status.contains("MODULE : Main Controller"));
			assertTrue(status, status.contains("Total Client Count = 1"));
			assertTrue(status, status.contains("user2\tpushed : 0"));

			String user = console.command("user user2");
			assertTrue(user, user.contains("user2(") && user.contains("topicType=[NOTI], topicIDs=[ALL]"));

			// show trace streams until stop trace instead of returning a prompt, so it is sent raw
			// and only its header is read.
			console.send("show trace");
			assertNotNull(console.readUntil("for stop trace\r\n"));
			// The reply to push must be exactly the confirmation followed by a new prompt.
			assertEquals("message received\r\n" + ConsoleClient.PROMPT, pusher.command("push NOTI ALL from-console"));
			String push = client.read();
			assertTrue(push, push.startsWith("PUSHNOTI\u0011ALL\u0011from-console"));
			// The trace line for the push names user2; it appears because debug records are on.
			assertNotNull(console.readUntil("user=[user2]"));
			console.command("stop trace");

			// reset status clears the counters, so the push just made is no longer counted.
			String reset = console.command("reset status");
			assertTrue(reset, reset.contains("Total Push Count = 0"));
			assertTrue(console.command("frobnicate").contains("invalid command. type help for help"));

			console.send("quit");
			// After quit the server closes the socket, so the next read is end of stream.
			assertEquals(-1, console.read());
		}
	}

	@Test
	public void wrongPasswordIsAskedAgain() throws Exception {
		try (ConsoleClient console = new ConsoleClient()) {
			// The banner ahead of the first login prompt starts with the server name.
			assertTrue(console.readUntil("login id : ").startsWith("X-PUSH Server "));
			console.send("user1");
			console.readUntil("password : ");
			console.send("wrong");
			// A failed login prints one line and asks for the id again on the same connection.
			assertEquals("login failed\r\nlogin id : ", console.readUntil("login id : "));
			console.send("user1");
			console.readUntil("password : ");
			console.send("password1");
			assertEquals(ConsoleClient.PROMPT, console.readUntil(ConsoleClient.PROMPT));
			assertTrue(console.command("help").contains("add topic"));
		}
	}

	@Test
	public void topicCommandsChangeTheTopicTable() throws Exception {
		// Two comma-separated lines and one space-separated line; the import below reports 2 added
		// and 1 failed.
		byte[] topics = "u9,NOTI,T2\nu9,NOTI,T3\nu9 NOTI T4\n".getBytes(StandardCharsets.UTF_8);
		// The file exists in both home and home/conf, so the plain name is found either way, while
		// ../topics.csv is still answered with File Not Found.
		Files.write(new File(HOME, "conf/topics.csv").toPath(), topics);
		Files.write(new File(HOME, "topics.csv").toPath(), topics);
		try (ConsoleClient console = ConsoleClient.login("user1", "password1")) {
			assertTrue(console.command("add topic u9:NOTI:T1").startsWith("Success 1 row added (Fail Count : 0)"));
			assertTrue(console.command("add topics topics.csv").startsWith("Success 2 row added (Fail Count : 1)"));
			assertTrue(console.command("add topics ../topics.csv").contains("File Not Found"));
			// T1 comes from the single add and T2 and T3 from the file, all active.
			assertEquals(Arrays.asList(Arrays.asList("T1", "Y"), Arrays.asList("T2", "Y"), Arrays.asList("T3", "Y")),
					TestDatabase.rows("select TOPIC_ID, ACTIVE from t_topic where USER_ID=? order by TOPIC_ID", "u9"));

			String found = console.command("search topic u9:*:T3");
			// Results are space-padded columns; * matches any message type, and the id filter
			// keeps T2 out.
			assertTrue(found, found.contains("u9                   NOTI         T3\r\n") && !found.contains("T2"));
			assertTrue(console.command("del topic u9:NOTI:T2").startsWith("1 row deleted"));
			assertEquals(Arrays.asList(Arrays.asList("T1"), Arrays.asList("T3")),
					TestDatabase.rows("select TOPIC_ID from t_topic where USER_ID=? order by TOPIC_ID", "u9"));
		}
	}

	@Test(timeout = 30000)
	public void adminToolRunsOneCommand() throws Exception {
		// Each call prepends host and port, then passes id, password and the command words.
		assertTrue(adminTool("user1", "password1", "show", "status").contains("MODULE : Client Servant Container"));
		assertTrue(adminTool("user1", "wrong", "show", "status").contains("login failed"));
		// the server closes without a prompt: the tool ends
		assertTrue(adminTool("user1", "password1", "quit").contains("executed 'quit'."));
	}

	/**
	 * Swaps System.out for a buffer while AdminTool.main runs and restores it in finally, even
	 * when main throws. Anything server threads print during the call also lands in the buffer.
	 */
	private static String adminTool(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			String[] command = new String[args.length + 2];
			command[0] = "127.0.0.1";
			command[1] = "10083";
			System.arraycopy(args, 0, command, 2, args.length);
			AdminTool.main(command);
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	@Test
	public void jmxClientReadsThePublisherAndSystemMonitor() throws Exception {
		JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:10085/jmxrmi"));
		try {
			MBeanServerConnection server = connector.getMBeanServerConnection();
			ObjectName publisherName = new ObjectName("X-PUSH:name=PublisherService");
			assertEquals(1, server.getAttribute(publisherName, "ContainerCount"));
			// ClientNumber over JMX must match the count read straight from the running publisher.
			assertEquals(publisher.getClientNumber(), server.getAttribute(publisherName, "ClientNumber"));
			ObjectName system = new ObjectName("X-PUSH:name=System");
			// The server runs in this JVM, so its pid is the test's own.
			assertEquals(ProcessHandle.current().pid(), server.getAttribute(system, "ProcessPid"));
			// the first sample is taken a few seconds after the start
			long end = System.currentTimeMillis() + 10000;
			// The attribute stays null until the first sample is taken; this polls for up to 10 s.
			while (server.getAttribute(system, "SystemMemoryTotal") == null && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			// Values arrive as formatted strings: memory as digits with a k suffix, CPU idle with
			// one decimal.
			assertTrue(((String) server.getAttribute(system, "SystemMemoryTotal")).matches("\\d+k"));
			assertTrue(((String) server.getAttribute(system, "CpuIdle")).matches("\\d+\\.\\d"));
		} finally {
			connector.close();
		}
	}

	@Test
	public void statusReportAndLogAreWrittenToFiles() throws Exception {
		File status = new File(HOME, "log/status.log");
		long end = System.currentTimeMillis() + 10000;
		// The report is rewritten every 200 ms; this waits up to 10 s for one that contains the
		// Main Controller module.
		while (!(status.exists() && FileUtils.readFileToString(status, StandardCharsets.UTF_8).contains("MODULE : Main Controller"))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		String report = FileUtils.readFileToString(status, StandardCharsets.UTF_8);
		// A report begins with a dashed separator line.
		assertTrue(report, report.startsWith("-----") && report.contains("MODULE : Client Servant Container"));
		assertTrue(FileUtils.readFileToString(new File(HOME, "log/xpush.log"), StandardCharsets.UTF_8).contains("Publisher Service is started"));
	}
}
