/*
 * Runs the CreateDatabaseSchema and DbCheckUtil mains in child JVMs and checks their effects in
 * the MariaDB database that TestDatabase.ensure prepares. run builds each command from the current
 * Java home and class path, so the children load the same classes as the tests. It returns their
 * combined output, which serves as the assertion message.
 */
package com.talrifen.xpush.service.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrifen.xpush.TestDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database tools run as their users run them, from the command line, against MariaDB.
 */
public class DatabaseToolsTest {
	@BeforeClass
	public static void database() throws Exception {
		TestDatabase.ensure();
	}

	/** Runs a main class in its own JVM and returns what it printed. */
	static String run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		// Standard error is merged into the output, so failures the tool prints also appear in the
		// assertion messages.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buf = new byte[8192];
		// The output is drained before waitFor, because a child whose pipe fills up would block
		// and never finish.
		for (int n; (n = in.read(buf)) > 0;) {
			output.write(buf, 0, n);
		}
		// A child still running after 60 seconds fails the test instead of hanging it.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return output.toString("UTF-8");
	}

	@Test
	public void createDatabaseSchemaRecreatesTheTablesTheServerUses() throws Exception {
		File home = new File("target/test-home/tools");
		// The tool runs with xpush.home set to this folder, so a copy of the project's conf is
		// placed under it.
		FileUtils.copyDirectory(new File("conf"), new File(home, "conf"));
		// This row is inserted first to show the tables were dropped and made again: afterwards
		// the count is 0, not 1.
		TestDatabase.update("insert into t_topic(USER_ID, TOPIC_TYPE, TOPIC_ID) values ('tool', 'NOTI', 'x')");

		String log = run("-Dxpush.home=" + home.getAbsolutePath(), "CreateDatabaseSchema");
		assertEquals(log, "[[0]]", TestDatabase.rows("select count(*) from t_topic").toString());
		// idx_user_message must cover USER_ID and then MESSAGE_ID, in that order.
		assertEquals(log, "[[t_user_message, USER_ID], [t_user_message, MESSAGE_ID]]", TestDatabase.rows(
				"select TABLE_NAME, COLUMN_NAME from information_schema.STATISTICS where TABLE_SCHEMA='xpush'"
						+ " and INDEX_NAME='idx_user_message' order by SEQ_IN_INDEX").toString());
		assertEquals(log, "[[ID], [PROJECT_ID], [MODIFIED_DATE]]", TestDatabase.rows(
				"select COLUMN_NAME from information_schema.COLUMNS where TABLE_SCHEMA='xpush' and TABLE_NAME='t_topic'"
						+ " and COLUMN_NAME in ('ID', 'PROJECT_ID', 'MODIFIED_DATE') order by ORDINAL_POSITION").toString());
	}

	@Test
	public void dbCheckUtilConnectsAndListsATable() throws Exception {
		TestDatabase.update("delete from t_topic");
		TestDatabase.update("insert into t_topic(USER_ID, TOPIC_TYPE, TOPIC_ID) values ('tool', 'NOTI', 'x')");

		// The arguments are user, password, JDBC URL and an option. With option 0 it only reports
		// the connection; with 3 its output shows the t_topic row inserted above and a count of 1.
		String connect = run("DbCheckUtil", "xpush", "xpush", TestDatabase.URL, "0");
		assertTrue(connect, connect.contains("--> Database connection success"));
		String topics = run("DbCheckUtil", "xpush", "xpush", TestDatabase.URL, "3");
		assertTrue(topics, topics.contains("tool   NOTI   x   ") && topics.contains("count : 1"));
		// A wrong password still yields output to check, namely the fail line.
		String refused = run("DbCheckUtil", "xpush", "wrong", TestDatabase.URL, "0");
		assertTrue(refused, refused.contains("--> Database connection fail"));
	}
}
