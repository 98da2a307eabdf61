/*
 * Drives the web management servlets over HTTP and checks the database tables they change. start()
 * deletes rows whose keys begin with "web-" from five tables, creates the context's work folder
 * and starts the server with WebPort moved from 10087 to 10097. Each test seeds rows with the
 * insert helpers and posts PlatformData XML built by request and dataSet, or a multipart CSV built
 * by okUpload. It then requires ErrorCode 0 through ok and compares either the answer's datasets,
 * read with rows, or the table contents. The search tests also check paging through the four
 * values of an ETC dataset.
 */
package com.talrifen.xpush.service.webManagement;

import static org.junit.Assert.assertEquals;

import com.talrifen.xpush.TestDatabase;
import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The web management servlets of the shipped definition, driven over plain HTTP with the
 * platform-data XML their client posts, checked in the MariaDB tables.
 */
public class WebManagementTest {
	private static final String HOME = "target/test-home/web";
	// a port of its own: TestServer leaves each server's Jetty running on the shipped port
	private static final String URL = "http://127.0.0.1:10097/xpush";
	/**
	 * These are the column ids of the Save datasets. They line up with each row's values after the
	 * row type, so the null in the second place leaves out the ID.
	 */
	private static final String[] TOPIC = {"ID", "UserID", "TopicType", "TopicId", "RegisterDate", "Active"};
	private static final String[] MESSAGE = {"ID", "UserID", "TopicType", "TopicId", "MessageBody", "RegisterDate", "MessageState", "CheckDate"};
	private static final String[] MOBILE = {"Id", "UserId", "DeviceId", "OS", "OS_VERSION", "Removed", "Active"};
	private static final String[] NOTIFICATION = {"Id", "UserId", "TopicType", "TopicId", "Message", "CheckDate", "DeviceId", "OS",
			"OS_VERSION", "Removed", "Active", "Result"};
	private static MiPlatformPublisherService publisher;

	@BeforeClass
	public static void start() throws Exception {
		TestDatabase.ensure();
		// Every row the tests create carries a "web-" user id, message id or device token, so
		// these deletes clear the leftovers of earlier runs.
		for (String table : new String[] {"t_topic", "t_user_message", "t_mobile"}) {
			TestDatabase.update("delete from " + table + " where USER_ID like 'web-%'");
		}
		TestDatabase.update("delete from t_message where MESSAGE_ID like 'web-%'");
		TestDatabase.update("delete from t_notification where DEVICE_TOKEN like 'web-%'");
		// the context's static folder: the UI client is not part of this project, an empty one serves;
		// with WEB-INF/work, Jetty keeps its temporary files (the uploads) there
		new File(HOME, "V13PushManager/V13PushManager/WEB-INF/work").mkdirs();
		// The two strings are the attribute text to find and its replacement.
		publisher = TestServer.start("web", "<attribute name=\"WebPort\">10087</attribute>", "<attribute name=\"WebPort\">10097</attribute>");
	}

	@AfterClass
	public static void stop() {
		TestServer.stop(publisher);
	}

	@Test
	public void loginAcceptsEveryUserOfThePropertiesOnly() throws Exception {
		// Only user1 with password1 is accepted. user2 with the same password and a request with
		// no pw are both answered with -1.
		ok("/login", request("id", "user1", "pw", "password1"));
		Document refused = post("/login", request("id", "user2", "pw", "password1"));
		assertEquals("-1", param(refused, "ErrorCode"));
		assertEquals("id password false", param(refused, "ErrorMsg"));
		assertEquals("-1", param(post("/login", request("id", "user1")), "ErrorCode"));
	}

	@Test
	public void malformedRequestAnswersMinusOne() throws Exception {
		// Truncated XML still comes back with HTTP 200, but with ErrorCode -1 and the ErrorMsg
		// PlatformException.
		Document answer = post("/reliable/UserTopic/Search", "text/xml", "<PlatformData><Parameters>".getBytes(StandardCharsets.UTF_8));
		assertEquals("-1", param(answer, "ErrorCode"));
		assertEquals("PlatformException", param(answer, "ErrorMsg"));
	}

	@Test
	public void reliableUserTopicSearchFiltersAndPages() throws Exception {
		// The NOTI filter with Active "*" matches a, b and d, which is 3 rows. c is excluded as
		// OPDT, and b is kept even though it is inactive.
		for (String[] t : new String[][] {{"NOTI", "a", "Y"}, {"NOTI", "b", "N"}, {"OPDT", "c", "Y"}, {"NOTI", "d", "Y"}}) {
			TestDatabase.update("insert into t_topic (USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, ACTIVE) values ('web-ts', ?, ?, '20240101000000', ?)",
					(Object[]) t);
		}
		// The last element is the Limit value. The final query drops it with copyOf and lets with
		// append "3", so that query runs with Limit 3 on Index 0.
		String[] filter = {"UserId", "web-ts", "TopicType", "NOTI", "TopicId", "*", "Active", "*", "Limit", "2"};
		Document first = ok("/reliable/UserTopic/Search", request(with(filter, "Index", "0")));
		// withoutId strips the generated ID from each row, because the ID changes between runs.
		assertEquals(Arrays.asList(Arrays.asList("web-ts", "NOTI", "a", "20240101000000", "Y"), Arrays.asList("web-ts", "NOTI", "b", "20240101000000", "N")),
				withoutId(rows(first, "RELI_DATASET_SEARCH")));
		// With 3 matches and Limit 2, page 0 answers 0,3,1,0 and page 1 answers 1,3,0,1. The 3 is
		// the match count.
		assertEquals(Arrays.asList(Arrays.asList("0", "3", "1", "0")), rows(first, "RELI_DATASET_SEARCH_ETC"));
		Document second = ok("/reliable/UserTopic/Search", request(with(filter, "Index", "1")));
		assertEquals(Arrays.asList(Arrays.asList("web-ts", "NOTI", "d", "20240101000000", "Y")), withoutId(rows(second, "RELI_DATASET_SEARCH")));
		assertEquals(Arrays.asList(Arrays.asList("1", "3", "0", "1")), rows(second, "RELI_DATASET_SEARCH_ETC"));
		// a full last page has no next page
		assertEquals(Arrays.asList(Arrays.asList("0", "3", "0", "0")),
				rows(ok("/reliable/UserTopic/Search", request(with(Arrays.copyOf(filter, filter.length - 1), "3", "Index", "0"))), "RELI_DATASET_SEARCH_ETC"));
	}

	@Test
	public void reliableUserTopicSaveInsertsUpdatesAndDeletes() throws Exception {
		String kept = topic("web-tsave", "kept");
		String gone = topic("web-tsave", "gone");
		// The insert leaves out ID and date, the update turns kept into OPDT and inactive, and the
		// delete is placed in RemovedRows by dataSet.
		ok("/reliable/UserTopic/Save", request(new String[0], dataSet("RELI_DATASET_SEARCH", TOPIC,
				new String[] {"insert", null, "web-tsave", "NOTI", "new", null, "Y"},
				new String[] {"update", kept, "web-tsave", "OPDT", "kept", null, "N"},
				new String[] {"delete", gone, "web-tsave", "NOTI", "gone", null, "Y"})));
		// gone is missing from the result. Rows are ordered by TOPIC_ID, so kept comes before new.
		assertEquals(Arrays.asList(Arrays.asList("OPDT", "kept", "N"), Arrays.asList("NOTI", "new", "Y")),
				TestDatabase.rows("select TOPIC_TYPE, TOPIC_ID, ACTIVE from t_topic where USER_ID='web-tsave' order by TOPIC_ID"));
	}

	@Test
	public void reliableUserTopicImportLoadsCsv() throws Exception {
		// The CSV columns are user, topic type, topic id and active.
		okUpload("/reliable/UserTopic/Import", "topics.csv", "web-timp,NOTI,a,Y\nweb-timp,OPDT,b,N\n");
		assertEquals(Arrays.asList(Arrays.asList("NOTI", "a", "Y"), Arrays.asList("OPDT", "b", "N")),
				TestDatabase.rows("select TOPIC_TYPE, TOPIC_ID, ACTIVE from t_topic where USER_ID='web-timp' order by TOPIC_ID"));
		// a trailing blank line is passed over; quotes and backslashes are kept as written
		okUpload("/reliable/UserTopic/Import", "topics2.csv", "web-timp2,NOTI,O'Brien,Y\nweb-timp2,NOTI,x\\y,Y\n\n");
		assertEquals(Arrays.asList(Arrays.asList("O'Brien"), Arrays.asList("x\\y")),
				TestDatabase.rows("select TOPIC_ID from t_topic where USER_ID='web-timp2' order by TOPIC_ID"));
	}

	@Test
	public void reliableMessageSearchFiltersAndPages() throws Exception {
		message("web-m1", "NOTI", "0010005hello");
		message("web-m2", "OPDT", "0010005other");
		// Three links point to the NOTI message web-m1 and one to the OPDT message web-m2, so the
		// NOTI filter matches 3 rows.
		for (String m : new String[] {"web-m1", "web-m2", "web-m1", "web-m1"}) {
			userMessage("web-ms", m);
		}
		String[] filter = {"UserId", "web-ms", "TopicType", "NOTI", "TopicId", "*", "Limit", "2"};
		Document first = ok("/reliable/Message/Search", request(with(filter, "Index", "0")));
		// The answer shows the message body as "hello" and the date of the message row. The empty
		// last value is the missing CheckDate.
		List<String> row = Arrays.asList("web-ms", "NOTI", "web-t", "hello", "20240101000000", "0", "");
		assertEquals(Arrays.asList(row, row), withoutId(rows(first, "RELI_DATASET_SEARCH_MESSAGE")));
		assertEquals(Arrays.asList(Arrays.asList("0", "3", "1", "0")), rows(first, "RELI_DATASET_SEARCH_ETC"));
		Document second = ok("/reliable/Message/Search", request(with(filter, "Index", "1")));
		assertEquals(Arrays.asList(row), withoutId(rows(second, "RELI_DATASET_SEARCH_MESSAGE")));
		assertEquals(Arrays.asList(Arrays.asList("0", "3", "0", "0")),
				rows(ok("/reliable/Message/Search", request(with(Arrays.copyOf(filter, filter.length - 1), "3", "Index", "0"))), "RELI_DATASET_SEARCH_ETC"));
	}

	@Test
	public void reliableMessageSaveUpdatesDeletesAndSubscribesInserts() throws Exception {
		message("web-m3", "NOTI", "0010005hello");
		// Both links point to the same message, but each has its own ID.
		String read = userMessage("web-msave", "web-m3");
		String gone = userMessage("web-msave", "web-m3");
		// The update sets MessageState to 2. The insert row has no message id, only user, type and
		// topic.
		ok("/reliable/Message/Save", request(new String[0], dataSet("RELI_DATASET_SEARCH_MESSAGE", MESSAGE,
				new String[] {"insert", null, "web-msave", "NOTI", "web-new", null, null, null, null},
				new String[] {"update", read, "web-msave", "NOTI", "web-t", "hello", null, "2", null},
				new String[] {"delete", gone, "web-msave", "NOTI", "web-t", "hello", null, "0", null})));
		// Only read remains, now in state 2, and the insert added no t_user_message row.
		assertEquals(Arrays.asList(Arrays.asList(read, "2")), TestDatabase.rows("select ID, MESSAGE_STATE from t_user_message where USER_ID='web-msave'"));
		// the insert statement the servlet was given subscribes the user to the topic
		assertEquals(Arrays.asList(Arrays.asList("NOTI", "web-new", "Y")), TestDatabase.rows("select TOPIC_TYPE, TOPIC_ID, ACTIVE from t_topic where USER_ID='web-msave'"));
	}

	@Test
	public void mobileUserSearchFiltersAndPages() throws Exception {
		// The second value of each pair goes into REGISTER, which the answer reports as Removed.
		// Filtering on Removed "Y" therefore matches tok1, tok3 and tok4.
		for (String[] m : new String[][] {{"web-tok1", "Y"}, {"web-tok2", "N"}, {"web-tok3", "Y"}, {"web-tok4", "Y"}}) {
			TestDatabase.update("insert into t_mobile (USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE) values ('web-us', ?, '1', '14', ?, 'Y')",
					(Object[]) m);
		}
		String[] filter = {"UserId", "web-us", "OS", "*", "Removed", "Y", "Active", "*", "Limit", "2"};
		Document first = ok("/Mobile/User/Search", request(with(filter, "Index", "0")));
		assertEquals(Arrays.asList(Arrays.asList("web-us", "web-tok1", "1", "14", "Y", "Y"), Arrays.asList("web-us", "web-tok3", "1", "14", "Y", "Y")),
				withoutId(rows(first, "MOBILE_DATASET_USER")));
		assertEquals(Arrays.asList(Arrays.asList("0", "3", "1", "0")), rows(first, "MOBILE_DATASET_ETC"));
		Document second = ok("/Mobile/User/Search", request(with(filter, "Index", "1")));
		assertEquals(Arrays.asList(Arrays.asList("web-us", "web-tok4", "1", "14", "Y", "Y")), withoutId(rows(second, "MOBILE_DATASET_USER")));
		assertEquals(Arrays.asList(Arrays.asList("0", "3", "0", "0")),
				rows(ok("/Mobile/User/Search", request(with(Arrays.copyOf(filter, filter.length - 1), "3", "Index", "0"))), "MOBILE_DATASET_ETC"));
	}

	@Test
	public void mobileUserSaveInsertsUpdatesAndDeletes() throws Exception {
		// The update changes OS_VERSION to 15 and sets REGISTER and ACTIVE to N. The insert adds
		// token web-new, and the delete removes web-gone.
		String kept = mobile("web-usave", "web-kept");
		String gone = mobile("web-usave", "web-gone");
		ok("/Mobile/User/Save", request(new String[0], dataSet("MOBILE_DATASET_USER", MOBILE,
				new String[] {"insert", null, "web-usave", "web-new", "2", "9", "Y", "Y"},
				new String[] {"update", kept, "web-usave", "web-kept", "1", "15", "N", "N"},
				new String[] {"delete", gone, "web-usave", "web-gone", "1", "14", "Y", "Y"})));
		assertEquals(Arrays.asList(Arrays.asList("web-kept", "1", "15", "N", "N"), Arrays.asList("web-new", "2", "9", "Y", "Y")),
				TestDatabase.rows("select DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE from t_mobile where USER_ID='web-usave' order by DEVICE_TOKEN"));
	}

	@Test
	public void mobileUserValuesWithQuotesAreSavedAndImportedAsWritten() throws Exception {
		// Apostrophes in tokens must reach the table unchanged, whether they come through Save or
		// through the CSV import.
		String kept = mobile("web-uq", "web-kept");
		ok("/Mobile/User/Save", request(new String[0], dataSet("MOBILE_DATASET_USER", MOBILE,
				new String[] {"insert", null, "web-uq", "web-O'Brien", "2", "9", "Y", "Y"},
				new String[] {"update", kept, "web-uq", "web-O'Neil", "1", "15", "N", "N"})));
		okUpload("/Mobile/User/Import", "quotes.csv", "web-uq,web-D'Arcy,1,14,Y,Y\n");
		assertEquals(Arrays.asList(Arrays.asList("web-D'Arcy"), Arrays.asList("web-O'Brien"), Arrays.asList("web-O'Neil")),
				TestDatabase.rows("select DEVICE_TOKEN from t_mobile where USER_ID='web-uq' order by DEVICE_TOKEN"));
	}

	@Test
	public void mobileUserImportLoadsCsv() throws Exception {
		// The CSV columns are user, token, OS, OS_VERSION, REGISTER and ACTIVE.
		okUpload("/Mobile/User/Import", "devices.csv", "web-uimp,web-imp1,1,14,Y,Y\nweb-uimp,web-imp2,2,9,N,Y\n");
		assertEquals(Arrays.asList(Arrays.asList("web-imp1", "1", "14", "Y", "Y"), Arrays.asList("web-imp2", "2", "9", "N", "Y")),
				TestDatabase.rows("select DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE from t_mobile where USER_ID='web-uimp' order by DEVICE_TOKEN"));
		// a blank line between the rows is passed over
		okUpload("/Mobile/User/Import", "devices2.csv", "web-uimp2,web-imp3,1,14,Y,Y\n\nweb-uimp2,web-imp4,2,9,N,Y\n");
		assertEquals(2, TestDatabase.rows("select DEVICE_TOKEN from t_mobile where USER_ID='web-uimp2'").size());
	}

	@Test
	public void mobileMessageSearchFiltersAndPages() throws Exception {
		// The notifications carry only the device token. The search finds them under UserId web-ns
		// through this t_mobile row and reports that row's OS fields alongside them.
		mobile("web-ns", "web-ntok");
		for (String type : new String[] {"NOTI", "OPDT", "NOTI", "NOTI"}) {
			notification("web-ntok", type);
		}
		String[] filter = {"UserId", "web-ns", "TopicType", "NOTI", "TopicId", "*", "Limit", "2"};
		Document first = ok("/Mobile/Message/Search", request(with(filter, "Index", "0")));
		List<String> row = Arrays.asList("web-ns", "NOTI", "web-t", "hello", "20240101000000", "web-ntok", "1", "14", "Y", "Y", "0");
		assertEquals(Arrays.asList(row, row), withoutId(rows(first, "MOBILE_DATASET_MESSAGE")));
		assertEquals(Arrays.asList(Arrays.asList("0", "3", "1", "0")), rows(first, "MOBILE_DATASET_ETC"));
		Document second = ok("/Mobile/Message/Search", request(with(filter, "Index", "1")));
		assertEquals(Arrays.asList(row), withoutId(rows(second, "MOBILE_DATASET_MESSAGE")));
		assertEquals(Arrays.asList(Arrays.asList("0", "3", "0", "0")),
				rows(ok("/Mobile/Message/Search", request(with(Arrays.copyOf(filter, filter.length - 1), "3", "Index", "0"))), "MOBILE_DATASET_ETC"));
	}

	@Test
	public void mobileMessageSaveUpdatesAndDeletes() throws Exception {
		// These notifications have the device token "web-nsave", which is the key the assertion
		// selects by.
		String sent = notification("web-nsave", "NOTI");
		String gone = notification("web-nsave", "NOTI");
		// The update sets Result to 1, and the delete removes the second notification.
		ok("/Mobile/Message/Save", request(new String[0], dataSet("MOBILE_DATASET_MESSAGE", NOTIFICATION,
				new String[] {"update", sent, "web-s", "NOTI", "web-t", "hello", null, "web-nsave", "1", "14", "Y", "Y", "1"},
				new String[] {"delete", gone, "web-s", "NOTI", "web-t", "hello", null, "web-nsave", "1", "14", "Y", "Y", "0"})));
		assertEquals(Arrays.asList(Arrays.asList(sent, "1")), TestDatabase.rows("select ID, RESULT from t_notification where DEVICE_TOKEN='web-nsave'"));
	}

	// rows put in the tables; each returns the new row's ID

	static String topic(String user, String topicId) throws Exception {
		// REGISTER_DATE is left out. The ID is found again by user and topic, and the first match
		// is taken.
		TestDatabase.update("insert into t_topic (USER_ID, TOPIC_TYPE, TOPIC_ID, ACTIVE) values (?, 'NOTI', ?, 'Y')", user, topicId);
		return TestDatabase.rows("select ID from t_topic where USER_ID=? and TOPIC_ID=?", user, topicId).get(0).get(0);
	}

	static void message(String id, String type, String body) throws Exception {
		TestDatabase.update("insert into t_message (MESSAGE_ID, TOPIC_TYPE, TOPIC_ID, MESSAGE_BODY, REGISTER_DATE) values (?, ?, 'web-t', ?, '20240101000000')",
				id, type, body);
	}

	static String userMessage(String user, String messageId) throws Exception {
		TestDatabase.update("insert into t_user_message (USER_ID, MESSAGE_ID, MESSAGE_STATE) values (?, ?, '0')", user, messageId);
		// last returns the highest ID in the table, which is taken to be the row that was just
		// inserted.
		return last("t_user_message");
	}

	static String mobile(String user, String token) throws Exception {
		TestDatabase.update("insert into t_mobile (USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE) values (?, ?, '1', '14', 'Y', 'Y')", user, token);
		return last("t_mobile");
	}

	static String notification(String token, String type) throws Exception {
		TestDatabase.update("insert into t_notification (MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT) "
				+ "values ('web-n', ?, ?, 'web-t', 'hello', '20240101000000', '0')", token, type);
		return last("t_notification");
	}

	static String last(String table) throws Exception {
		return TestDatabase.rows("select max(ID) from " + table).get(0).get(0);
	}

	// the platform-data XML: parameters, and datasets of STRING columns whose rows carry a row type

	static String[] with(String[] params, String... more) {
		List<String> all = new ArrayList<String>(Arrays.asList(params));
		all.addAll(Arrays.asList(more));
		return all.toArray(new String[all.size()]);
	}

	static String request(String... params) {
		return request(params, "");
	}

	static String request(String[] params, String dataSet) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><PlatformData><Parameters>");
		// Parameters alternate between id and value, so an odd count throws. Values go into the
		// XML as written and must not contain markup characters.
		for (int i = 0; i < params.length; i += 2) {
			xml.append("<Parameter id=\"").append(params[i]).append("\">").append(params[i + 1]).append("</Parameter>");
		}
		return xml.append("</Parameters>").append(dataSet).append("</PlatformData>").toString();
	}

	/** Each row is its type (insert, update, delete), then a value per column (null: left out). */
	static String dataSet(String name, String[] columns, String[]... rows) {
		StringBuilder xml = new StringBuilder("<Dataset id=\"" + name + "\"><Columns>");
		for (String column : columns) {
			xml.append("<Column id=\"").append(column).append("\" type=\"STRING\"/>");
		}
		xml.append("</Columns><Rows>");
		StringBuilder removed = new StringBuilder();
		for (String[] row : rows) {
			// Delete rows are collected separately and end up under RemovedRows. All other rows go
			// under Rows.
			StringBuilder to = row[0].equals("delete") ? removed : xml;
			to.append("<Row type=\"").append(row[0]).append("\">");
			for (int i = 1; i < row.length; i++) {
				if (row[i] != null) {
					// row[i] belongs to columns[i - 1] because row[0] is the row type. A null
					// leaves out that Col element.
					to.append("<Col id=\"").append(columns[i - 1]).append("\">").append(row[i]).append("</Col>");
				}
			}
			to.append("</Row>");
		}
		return xml.append("</Rows><RemovedRows>").append(removed).append("</RemovedRows></Dataset>").toString();
	}

	static Document post(String path, String xml) throws Exception {
		return post(path, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** Posts and checks the answer's ErrorCode is 0. */
	static Document ok(String path, String xml) throws Exception {
		return ok(post(path, xml));
	}

	/** Posts a CSV file as the multipart field upfile0, as the client's import does. */
	static Document okUpload(String path, String fileName, String csv) throws Exception {
		// The boundary "XPUSHPART" must not appear inside the CSV text.
		String body = "--XPUSHPART\r\nContent-Disposition: form-data; name=\"upfile0\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--XPUSHPART--\r\n";
		return ok(post(path, "multipart/form-data; boundary=XPUSHPART", body.getBytes(StandardCharsets.UTF_8)));
	}

	static Document ok(Document answer) throws Exception {
		// ErrorMsg is used as the assertion message, so a failure shows the servlet's own error
		// text.
		assertEquals(param(answer, "ErrorMsg"), "0", param(answer, "ErrorCode"));
		return answer;
	}

	static Document post(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		connection.getOutputStream().write(body);
		// Error answers also come with HTTP 200. Only the ErrorCode inside the XML distinguishes
		// them.
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
	}

	static String param(Document answer, String id) throws Exception {
		// The string value of the matched node is returned, which is "" when no such parameter
		// exists.
		return XPathFactory.newInstance().newXPath().evaluate("/PlatformData/Parameters/Parameter[@id='" + id + "']", answer);
	}

	/** The rows of an answer's dataset, each as its values in column order ("" for a null). */
	static List<List<String>> rows(Document answer, String dataSet) throws Exception {
		XPath xpath = XPathFactory.newInstance().newXPath();
		Node set = (Node) xpath.evaluate("/PlatformData/Dataset[@id='" + dataSet + "']", answer, XPathConstants.NODE);
		NodeList columns = (NodeList) xpath.evaluate("Columns/Column/@id", set, XPathConstants.NODESET);
		NodeList rowNodes = (NodeList) xpath.evaluate("Rows/Row", set, XPathConstants.NODESET);
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int r = 0; r < rowNodes.getLength(); r++) {
			List<String> row = new ArrayList<String>();
			for (int c = 0; c < columns.getLength(); c++) {
				// Each Col is looked up by column id, so a row that lacks a column gives "" in
				// that position.
				row.add(xpath.evaluate("Col[@id='" + columns.item(c).getNodeValue() + "']", rowNodes.item(r)));
			}
			rows.add(row);
		}
		return rows;
	}

	static List<List<String>> withoutId(List<List<String>> rows) {
		for (List<String> row : rows) {
			// Removes the first value from each row in place, so the lists passed in are changed.
			row.remove(0);
		}
		return rows;
	}
}
