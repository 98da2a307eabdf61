package com.talrifen.xpush.service.notification;

import static org.junit.Assert.assertEquals;

import com.talrifen.xpush.TestDatabase;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.fw.service.queue.MonitorablePushMessageQueueService;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.EtcService.EtcProcessor;
import com.talrifen.xpush.service.EtcService.type.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.junit.Assert;

/**
 * What the notification tests share: a key store made here that the APNs stand-ins serve with and
 * trust, that the server sends with (the APNs client certificate) and trusts through the standard
 * javax.net.ssl properties; device rows; messages put on the publisher's queue; polling. It is also
 * the EtcProcessor the tests name, recording each failed device.
 */
public class NotificationFixture implements EtcProcessor {
	static final String PASSWORD = UUID.randomUUID().toString();
	/** messageID|token|userID|errorCode|topicId of each failed device handed over. */
	static final List<String> FAILED = new CopyOnWriteArrayList<String>();

	@Override
	public void notiFailProcess(String messageID, List<String> messages, Topic topic, DeviceInfo deviceInfo) {
		FAILED.add(messageID + "|" + deviceInfo.getToken() + "|" + deviceInfo.getUserID() + "|" + deviceInfo.getErrorCode() + "|" + topic.getId());
	}

	/** A new PKCS12 key store (CN=localhost, SAN localhost and 127.0.0.1), trusted from now on. */
	static String keyStore(String name) throws Exception {
		File file = new File("target/test-home/" + name + "-apns.p12");
		file.getParentFile().mkdirs();
		file.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD,
				"-alias", "apns", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		return file.getAbsolutePath();
	}

	/** The definition changes that give the server this key store and this class as EtcProcessor. */
	static List<String> keyStoreAndEtcProcessor(String keyStore) {
		List<String> r = new ArrayList<String>();
		r.add("<attribute name=\"KeystorePath\">conf/apns.p12</attribute>");
		r.add("<attribute name=\"KeystorePath\">" + keyStore + "</attribute>");
		r.add("<attribute name=\"KeystorePassword\">changeit</attribute>");
		r.add("<attribute name=\"KeystorePassword\">" + PASSWORD + "</attribute>");
		r.add("<attribute name=\"EtcProcessorName\">EtcProcessorSample</attribute>");
		r.add("<attribute name=\"EtcProcessorName\">" + NotificationFixture.class.getName() + "</attribute>");
		return r;
	}

	static void clearTrust() {
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	/** Forgets the rows of the users whose names start with the prefix. */
	static void clean(String userPrefix) throws Exception {
		TestDatabase.ensure();
		TestDatabase.update("delete from t_mobile where USER_ID like ?", userPrefix + "%");
		TestDatabase.update("delete from t_topic where USER_ID like ?", userPrefix + "%");
	}

	static void subscribe(String user, String topicId) throws Exception {
		TestDatabase.update("insert into t_topic (USER_ID, TOPIC_TYPE, TOPIC_ID) values (?, 'NOTI', ?)", user, topicId);
	}

	/** A registered, active device; os 1 is iOS, 2 Android. */
	static void device(String user, String token, String os) throws Exception {
		TestDatabase.update("insert into t_mobile (USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE) values (?, ?, ?, '1.0', 'Y', 'Y')",
				user, token, os);
	}

	/** Puts a RELI or OMNT message on the publisher's queue the way the provider side does. */
	static String provide(Constants.Action action, String topicId, String text) {
		XPMessageData data = new XPMessageData();
		data.setAction(action);
		data.generateMessageId();
		data.setProjectID("PRO#1");
		data.setTopic("NOTI", topicId);
		data.setRecvTimeMilisec(System.currentTimeMillis());
		data.addField(text);
		data.compile();
		((MonitorablePushMessageQueueService) ServiceManagerFactory.findManager("PushServer")
				.getServiceObject("PublisherPushMessageQueue")).push(new PublishableMessage(data));
		return data.getMessageId();
	}

	/** The t_notification rows of a message: token, RESULT, ERROR_CODE. */
	static final String HISTORY = "select DEVICE_TOKEN, RESULT, ERROR_CODE from t_notification where MESSAGE_ID=? order by DEVICE_TOKEN";

	static final String REGISTER = "select REGISTER from t_mobile where DEVICE_TOKEN=?";

	/** Polls a query until its rows read as expected (15 s at most). */
	public static void await(String expected, String sql, Object... params) throws Exception {
		String rows = null;
		for (int i = 0; i < 150; i++) {
			rows = TestDatabase.rows(sql, params).toString();
			if (rows.equals(expected)) {
				return;
			}
			Thread.sleep(100);
		}
		assertEquals(expected, rows);
	}

	/** Polls until the condition holds (15 s at most). */
	static void await(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 150; i++) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(100);
		}
		Assert.fail("not seen: " + what);
	}
}
