/*
 * Starts the server from the "repository" definition against MariaDB and drives the version 3
 * protocol with ClientFrames. Each test checks the action replies and the rows they leave in
 * t_message, t_user_message, t_topic, t_mobile and t_notification. Reliable messages go in through
 * the publisher's queue in provideReliable, not through a provider connection. Some writes land
 * after the reply or with no reply at all, so the tests poll the tables with await. recoverFiles
 * follows receipts that could not be written, and one test stops and restarts the database to
 * produce them.
 */
package com.talrifen.xpush.service.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrifen.xpush.ClientFrames;
import com.talrifen.xpush.TestDatabase;
import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.fw.service.queue.MonitorablePushMessageQueueService;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;
import com.talrifen.xpush.service.recover.RecoverService;
import com.talrifen.xpush.service.schedule.CronTabScheduleService;

import it.sauronsoftware.cron4j.TaskTable;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped definition on MariaDB: the reliable client actions through the version 3 protocol,
 * checked in the tables, and the database outage, recover files and scheduled deletes.
 */
public class RepositoryTest {
	private static final String PROJECT = "PRO#1";
	/**
	 * Recover files are looked for under this folder; start clears them so that recoverFiles
	 * counts only this run's files.
	 */
	private static final String HOME = "target/test-home/repository";
	private static MiPlatformPublisherService publisher;

	@BeforeClass
	public static void start() throws Exception {
		TestDatabase.ensure();
		// Every table is emptied before the server starts, so rows from earlier runs cannot match
		// the queries.
		for (String table : new String[] {"t_message", "t_user_message", "t_topic", "t_mobile", "t_notification"}) {
			TestDatabase.update("delete from " + table);
		}
		FileUtils.deleteQuietly(new File(HOME, "recover"));
		FileUtils.deleteQuietly(new File(HOME, "recover_fail"));
		// RecoverPeriod drops from 10000 to 1000, and RetryDBPeriodMillis 1000 is added after
		// RecoverServiceName. Replays and database retries then happen well inside await's ten
		// seconds.
		publisher = TestServer.start("repository",
				"<attribute name=\"RecoverPeriod\">10000</attribute>", "<attribute name=\"RecoverPeriod\">1000</attribute>",
				"<attribute name=\"RecoverServiceName\">RecoverService</attribute>",
				"<attribute name=\"RecoverServiceName\">RecoverService</attribute><attribute name=\"RetryDBPeriodMillis\">1000</attribute>");
	}

	@AfterClass
	public static void stop() {
		TestServer.stop(publisher);
	}

	/** A client of the version 3 protocol, logged in. */
	static ClientFrames login(String user) throws Exception {
		ClientFrames client = new ClientFrames(10081, 3);
		// The password is the user name with "user" replaced by "password", so user1 logs in with
		// password1.
		client.send("AUTH", PROJECT, user, user.replace("user", "password"));
		assertTrue(client.read().startsWith("AUTHOK"));
		return client;
	}

	/**
	 * Sends one frame and reads one, so it suits only actions that answer with exactly one frame;
	 * ACKN, which sends no reply, goes through send instead.
	 */
	static String call(ClientFrames client, String action, String... fields) throws Exception {
		client.send(action, fields);
		return client.read();
	}

	/** Puts a reliable message on the publisher's queue the way the provider side does. */
	static String provideReliable(String topicId, String text) {
		// Builds a RELI data block with a new message id, project, topic, receive time and one
		// text field. It is compiled before it is queued, and the id is returned for the table
		// queries.
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.RELI);
		data.generateMessageId();
		data.setProjectID(PROJECT);
		data.setTopic("NOTI", topicId);
		data.setRecvTimeMilisec(System.currentTimeMillis());
		data.addField(text);
		data.compile();
		((MonitorablePushMessageQueueService) ServiceManagerFactory.findManager("PushServer")
				.getServiceObject("PublisherPushMessageQueue")).push(new PublishableMessage(data));
		return data.getMessageId();
	}

	/** Polls a query until its rows read as expected (10 s at most). */
	static void await(String expected, String sql, Object... params) throws Exception {
		String rows = null;
		// Up to 100 tries, 100 ms apart. If the rows never match, the final assertEquals reports
		// the last rows read.
		for (int i = 0; i < 100; i++) {
			rows = TestDatabase.rows(sql, params).toString();
			if (rows.equals(expected)) {
				return;
			}
			Thread.sleep(100);
		}
		assertEquals(expected, rows);
	}

	/**
	 * Reads one user's copy of a message as state, received flag and receipted flag, with the
	 * flags as 1 or 0. A new message reads [[0, 0, 0]]; ACKN makes it [[1, 1, 0]] and RECT makes
	 * it [[2, 1, 1]].
	 */
	static final String STATE = "select MESSAGE_STATE, RECEIVED_DATE is not null, RECEIPTED_DATE is not null"
			+ " from t_user_message where USER_ID=? and MESSAGE_ID=?";

	@Test
	public void reliableMessageIsStoredDeliveredAcknowledgedAndRead() throws Exception {
		try (ClientFrames client = login("user1")) {
			// ADUI records the user's topic, so messages for it are stored for user1; ADDF
			// subscribes this connection, so they are also pushed.
			assertTrue(call(client, "ADUI", PROJECT, "user1", "NOTI", "reli").startsWith("ADUIOK"));
			assertTrue(call(client, "ADDF", "NOTI", "reli").startsWith("ADDFOK"));

			String id = provideReliable("reli", "hello");
			// The id follows RELI directly in the first field, followed by the topic type, topic
			// id and text.
			assertEquals("RELI" + id + "\u0011NOTI\u0011reli\u0011hello\u00ff", client.read());
			assertEquals("[[PRO#1, NOTI, reli, 0010005hello]]", TestDatabase.rows(
					"select PROJECT_ID, TOPIC_TYPE, TOPIC_ID, MESSAGE_BODY from t_message where MESSAGE_ID=?", id).toString());
			assertEquals("[[0, 0, 0]]", TestDatabase.rows(STATE, "user1", id).toString());

			// ACKN gets no reply, so its effect is awaited in the table.
			client.send("ACKN", PROJECT, "user1", id);
			await("[[1, 1, 0]]", STATE, "user1", id);
			assertTrue(call(client, "RECT", PROJECT, "user1", id).startsWith("RECTOK"));
			await("[[2, 1, 1]]", STATE, "user1", id);
		}
	}

	@Test
	public void unreadMessagesAreSentOnRequest() throws Exception {
		try (ClientFrames client = login("user2")) {
			assertTrue(call(client, "ADUI", PROJECT, "user2", "NOTI", "reqd").startsWith("ADUIOK"));
		}
		// user2's connection was closed before this push, so the message is only stored. REQD
		// later sends it as the same RELI frame, after the REQDOK reply.
		String id = provideReliable("reqd", "stored");
		await("[[0, 0, 0]]", STATE, "user2", id);
		try (ClientFrames client = login("user2")) {
			assertTrue(call(client, "REQD", PROJECT, "user2", "NOTI", "reqd").startsWith("REQDOK"));
			assertEquals("RELI" + id + "\u0011NOTI\u0011reqd\u0011stored\u00ff", client.read());
		}
	}

	@Test
	public void userTopicsAreAddedCountedListedAndRemoved() throws Exception {
		try (ClientFrames client = login("user1")) {
			assertTrue(call(client, "ADUI", PROJECT, "user1", "NOTI", "topi").startsWith("ADUIOK"));
			String again = call(client, "ADUI", PROJECT, "user1", "NOTI", "topi");
			assertTrue(again, again.contains("ADUI_ALREADY_TOPIC"));

			String id = provideReliable("topi", "count me");
			await("[[0, 0, 0]]", STATE, "user1", id);
			// The MSGC reply repeats the project, user and topic, gives the topic again and ends
			// with the unread count: 1 for the message just provided.
			assertEquals("MSGCOK\u0011PRO#1\u0011user1\u0011NOTI\u0011topi\u0011NOTI\u0011topi\u00111\u00ff",
					call(client, "MSGC", PROJECT, "user1", "NOTI", "topi"));
			String list = call(client, "RTID", PROJECT, "user1");
			assertTrue(list, list.startsWith("RTIDOK") && list.contains("NOTI\u0011topi"));

			assertTrue(call(client, "UNUI", PROJECT, "user1", "NOTI", "topi").startsWith("UNUIOK"));
			// UNUI keeps the topic row and sets ACTIVE to N. Because of that, a second UNUI gets
			// UNUI_ACTIVE_NO, while a topic never added gets UNUI_NO_TOPIC.
			assertEquals("[[N]]", TestDatabase.rows("select ACTIVE from t_topic where USER_ID='user1' and TOPIC_ID='topi'").toString());
			String inactive = call(client, "UNUI", PROJECT, "user1", "NOTI", "topi");
			assertTrue(inactive, inactive.contains("UNUI_ACTIVE_NO"));
			String unknown = call(client, "UNUI", PROJECT, "user1", "NOTI", "nosuchtopic");
			assertTrue(unknown, unknown.contains("UNUI_NO_TOPIC"));
		}
	}

	@Test
	public void deviceIsRegisteredOnceUnregisteredAndRegisteredAgain() throws Exception {
		String device = "select PROJECT_ID, BUNDLE_ID, OS, OS_VERSION, REGISTER, ACTIVE, REGISTERED_DATE is not null"
				+ " from t_mobile where USER_ID='user1' and DEVICE_TOKEN='token-1'";
		// Registration works on a connection that never sent AUTH.
		try (ClientFrames client = new ClientFrames(10081, 3)) {
			// The fields are project, bundle id, user, device token, OS and OS version, as the
			// columns checked below show.
			String[] rgst = {PROJECT, "bundle.a", "user1", "token-1", "1", "17.2"};
			assertTrue(call(client, "RGST", rgst).startsWith("RGSTOK"));
			assertEquals("[[PRO#1, bundle.a, 1, 17.2, Y, Y, 1]]", TestDatabase.rows(device).toString());
			String duplicate = call(client, "RGST", rgst);
			assertTrue(duplicate, duplicate.startsWith("RGSTF1\u0011ALREADY_REGISTERED_DEVICE"));

			// UNRG keeps the row and sets REGISTER to N, and a new RGST sets it back to Y on that
			// same row.
			assertTrue(call(client, "UNRG", rgst).startsWith("UNRGOK"));
			assertEquals("[[PRO#1, bundle.a, 1, 17.2, N, Y, 1]]", TestDatabase.rows(device).toString());
			assertTrue(call(client, "RGST", rgst).startsWith("RGSTOK"));
			assertEquals("[[PRO#1, bundle.a, 1, 17.2, Y, Y, 1]]", TestDatabase.rows(device).toString());
		}
	}

	/** A receipt still queued at shutdown is written to a recover file, then replayed. */
	@Test
	public void receiptSavedAtShutdownIsReplayed() throws Exception {
		try (ClientFrames client = login("user1")) {
			assertTrue(call(client, "ADUI", PROJECT, "user1", "NOTI", "rcvr").startsWith("ADUIOK"));
		}
		String id = provideReliable("rcvr", "later");
		await("[[0, 0, 0]]", STATE, "user1", id);

		XPMessageData rect = new XPMessageData();
		rect.setAction(Constants.Action.RECT);
		rect.setProjectID(PROJECT);
		rect.setUserId("user1");
		rect.setMessageId(id);
		// A separate RepositoryQueueService is stopped while the RECT is still queued, so the stop
		// must save it to a recover file.
		RepositoryQueueService queue = new RepositoryQueueService();
		queue.startService();
		queue.put(new PublishableMessage(rect));
		queue.stopService();

		// One RECT file names the message. The replay then gives state 2 with the received flag
		// still 0, since no ACKN was sent, and after that no file names the message.
		assertEquals(1, recoverFiles(id));
		await("[[2, 0, 1]]", STATE, "user1", id);
		assertEquals(0, recoverFiles(id));
	}

	/** The RECT recover files that name the message. */
	static int recoverFiles(String id) throws Exception {
		int count = 0;
		// Only files that start with RECT_ and contain the id are counted, so files left by other
		// tests do not interfere.
		for (File file : new File(HOME, "recover").listFiles()) {
			if (file.getName().startsWith("RECT_") && FileUtils.readFileToString(file, "UTF-8").contains(id)) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void scheduledTasksDeleteReadExpiredAndOrphanedRows() throws Exception {
		CronTabScheduleService schedule = (CronTabScheduleService) ServiceManagerFactory.findManager("PushServer")
				.getServiceObject("ScheduleService");
		TaskTable tasks = schedule.getTaskCollector().getTasks();
		assertEquals(3, tasks.size());

		// read has state 2 and no expiration, unread has state 0 and an expiration far ahead, and
		// expired has state 0 and an expiration already past. gone has only a notification row,
		// with no message.
		String message = "insert into t_message(MESSAGE_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, EXPIRATION_DATE) values (?, 'NOTI', 'sched', '20200101000000', ?)";
		String userMessage = "insert into t_user_message(USER_ID, MESSAGE_ID, MESSAGE_STATE) values ('user1', ?, ?)";
		TestDatabase.update(message, "read", null);
		TestDatabase.update(userMessage, "read", "2");
		TestDatabase.update(message, "unread", "29991231000000");
		TestDatabase.update(userMessage, "unread", "0");
		TestDatabase.update(message, "expired", "20200102000000");
		TestDatabase.update(userMessage, "expired", "0");
		for (String id : new String[] {"unread", "expired", "gone"}) {
			TestDatabase.update("insert into t_notification(MESSAGE_ID, DEVICE_TOKEN, RESULT) values (?, 'token-1', '1')", id);
		}

		for (int i = 0; i < tasks.size(); i++) {
			// Each task is executed directly with null, so the test does not wait for the cron
			// times.
			tasks.getTask(i).execute(null);
		}
		// Only unread survives in each of the three tables: the read and expired rows are deleted,
		// and so is the notification for gone, which has no message.
		assertEquals("[[unread]]", TestDatabase.rows("select MESSAGE_ID from t_message where TOPIC_ID='sched'").toString());
		List<String> left = Arrays.asList("read", "unread", "expired", "gone");
		assertEquals("[[unread]]", TestDatabase.rows("select MESSAGE_ID from t_user_message where MESSAGE_ID in (?, ?, ?, ?)", left.toArray()).toString());
		assertEquals("[[unread]]", TestDatabase.rows("select MESSAGE_ID from t_notification where MESSAGE_ID in (?, ?, ?, ?)", left.toArray()).toString());
	}

	/**
	 * With the database down, receipts fail into recover files until the queues block; once the
	 * database answers again the queues open and the receipts are replayed.
	 */
	@Test
	public void outageBlocksTheQueuesUntilTheDatabaseAnswers() throws Exception {
		try (ClientFrames client = login("user1")) {
			assertTrue(call(client, "ADUI", PROJECT, "user1", "NOTI", "down").startsWith("ADUIOK"));
			String id = provideReliable("down", "during outage");
			await("[[0, 0, 0]]", STATE, "user1", id);

			// This stops the database server; the finally block starts it again, so later tests
			// have a database even if an assert here fails.
			TestDatabase.script("stop");
			try {
				String reply = null;
				// RECT is retried up to 50 times, 100 ms apart, until the server answers RECTNG;
				// the failed receipt must then be in a recover file.
				for (int i = 0; i < 50 && !(reply = call(client, "RECT", PROJECT, "user1", id)).startsWith("RECTNG"); i++) {
					Thread.sleep(100);
				}
				assertTrue(reply, reply.startsWith("RECTNG"));
				assertTrue(recoverFiles(id) > 0);
			} finally {
				TestDatabase.script("start");
			}
			// Once the database answers, the recover file is replayed, giving state 2 with no
			// received flag. A fresh RECT is then accepted again.
			await("[[2, 0, 1]]", STATE, "user1", id);
			assertTrue(call(client, "RECT", PROJECT, "user1", id).startsWith("RECTOK"));
		}
	}

	/** With no insert queue named, recover files wait, as while the queue blocks. */
	@Test
	public void recoverWithoutAnInsertQueueWaits() {
		// RecoverService is created with no insert queue named; the test passes if startRecover
		// returns without throwing.
		new RecoverService().startRecover();
	}
}
