package com.talrifen.xpush.service.notification;

import static com.talrifen.xpush.service.notification.NotificationFixture.HISTORY;
import static com.talrifen.xpush.service.notification.NotificationFixture.REGISTER;
import static com.talrifen.xpush.service.notification.NotificationFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrifen.xpush.ClientFrames;
import com.talrifen.xpush.TestDatabase;
import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.notification.type.NotificationPayload;
import com.talrifen.xpush.service.notification.util.StringCutter;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.apns.ApnsHttp2StandIn;
import standin.fcm.FcmStandIn;

/**
 * The shipped definition with its cluster part on (the builder asks its ConnectionManagerService
 * who is offline): RELI messages become notifications for iOS devices over APNs HTTP/2 and for
 * Android devices over FCM, both stand-ins started here on the definition's addresses; the text
 * comes from conf/notification.properties; results reach t_notification and t_mobile, failures the
 * EtcProcessor.
 */
public class MobileNotificationTest {
	static final String IOS = "0a1b2c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f9";
	static final String IOS_DEAD = "deadbeef" + IOS.substring(8);
	static final String IOS_MONT = "00ff" + IOS.substring(4);
	static final String ANDROID = "fcm-token_1:APA91b";
	static final String ANDROID_DEAD = "fcm-token_2:APA91b";
	/**
	 * IOS_BAD is not hex and ANDROID_BAD holds spaces; the failure test expects BadDeviceToken and
	 * InvalidRegistration for them, and only ANDROID_BAD keeps REGISTER at Y.
	 */
	static final String IOS_BAD = "not-a-token";
	static final String ANDROID_BAD = "not a token";
	/**
	 * Registered only by the test that stops FCM, so no other test's FCM request can match it.
	 */
	static final String ANDROID_LATER = "fcm-token_3:APA91b";
	/**
	 * IOS_ONLINE belongs to user2, who is connected while the first message of the skip test is
	 * handled; IOS_OFFLINE belongs to mobD, who never connects.
	 */
	static final String IOS_ONLINE = "0011" + IOS.substring(4);
	static final String IOS_OFFLINE = "0022" + IOS.substring(4);

	private static MiPlatformPublisherService publisher;
	private static ApnsHttp2StandIn apns;
	private static FcmStandIn fcm;

	@BeforeClass
	public static void start() throws Exception {
		// Deletes the t_mobile and t_topic rows of users starting with mob and of user2, so rows
		// left by an earlier run cannot add to the expected HISTORY or REGISTER results.
		NotificationFixture.clean("mob");
		NotificationFixture.clean("user2");
		String keyStore = NotificationFixture.keyStore("mobile");
		apns = new ApnsHttp2StandIn(2197, keyStore, NotificationFixture.PASSWORD, Arrays.asList(IOS_DEAD)).start();
		fcm = new FcmStandIn(10091, Arrays.asList(ANDROID_DEAD)).start();
		// Cuts Hazelcast's wait before joining a cluster to one second, so the clustered server
		// does not hold up the start.
		System.setProperty("hazelcast.wait.seconds.before.join", "1");
		// The strings come in pairs, the shipped definition text followed by the test's, covering
		// the key store path, its password and the EtcProcessor name.
		List<String> changes = NotificationFixture.keyStoreAndEtcProcessor(keyStore);
		// The returned publisher is what stop hands back to TestServer.stop.
		publisher = TestServer.start("notification", changes.toArray(new String[0]));
		// read at the first notification
		Files.write(new File("target/test-home/notification/conf/notification.properties").toPath(),
				"title=Notice\nbody=Something new for you\n".getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void stop() {
		TestServer.stop(publisher);
		apns.stop();
		fcm.stop();
		// Removes the trust-store properties set by keyStore, so later test classes in the same
		// JVM do not inherit them.
		NotificationFixture.clearTrust();
	}

	static ApnsHttp2StandIn.Request apnsRequest(String token) throws Exception {
		await("an APNs request for " + token, () -> apns.received().stream().anyMatch(r -> token.equals(r.token)));
		return apns.received().stream().filter(r -> token.equals(r.token)).findFirst().get();
	}

	@Test
	public void reliableMessageReachesOfflineIosAndAndroidDevicesFormatted() throws Exception {
		// Both devices belong to mobA, who never connects, so the RELI message finds the user
		// offline and notifies each device.
		NotificationFixture.subscribe("mobA", "mob1");
		NotificationFixture.device("mobA", IOS, "1");
		NotificationFixture.device("mobA", ANDROID, "2");
		// provide puts the message on PublisherPushMessageQueue and returns its id, which keys the
		// t_notification rows checked at the end.
		String id = NotificationFixture.provide(Constants.Action.RELI, "mob1", "hello");

		// On APNs the alert text sits under aps, while title, topicId and cmd arrive as JSON
		// arrays of one string, hence the comparisons with their toString.
		JSONObject ios = new JSONObject(apnsRequest(IOS).body);
		assertEquals("Something new for you", ios.getJSONObject("aps").get("alert"));
		assertEquals("[\"Notice\"]", ios.get("title").toString());
		assertEquals("[\"mob1\"]", ios.get("topicId").toString());
		assertEquals("[\"RELI\"]", ios.get("cmd").toString());
		assertEquals(200, apnsRequest(IOS).status);

		await("an FCM request", () -> fcm.received().stream().anyMatch(r -> Arrays.asList(ANDROID).equals(r.get("registration_ids"))));
		org.json.simple.JSONObject android = fcm.received().stream()
				.filter(r -> Arrays.asList(ANDROID).equals(r.get("registration_ids"))).findFirst().get();
		// On FCM the same fields arrive as plain strings under data, unlike the arrays on the APNs
		// side.
		assertEquals("high", android.get("priority"));
		org.json.simple.JSONObject data = (org.json.simple.JSONObject) android.get("data");
		assertEquals("Something new for you", data.get("message"));
		assertEquals("Notice", data.get("title"));
		assertEquals("mob1", data.get("topicId"));
		assertEquals("RELI", data.get("cmd"));

		// HISTORY orders by DEVICE_TOKEN, so the iOS token starting with 0a comes before the one
		// starting with fcm; in these tests RESULT 2 goes with NoErrorsEncountered and 0 with each
		// failure.
		await("[[" + IOS + ", 2, NoErrorsEncountered], [" + ANDROID + ", 2, NoErrorsEncountered]]", HISTORY, id);
	}

	/** RELI notifies the offline subscriber only: user2 is connected as a version 3 client of its project. */
	@Test
	public void reliableMessageSkipsTheDevicesOfAConnectedUserUntilItLeaves() throws Exception {
		NotificationFixture.subscribe("mobD", "mob4");
		NotificationFixture.subscribe("user2", "mob4");
		NotificationFixture.device("mobD", IOS_OFFLINE, "1");
		NotificationFixture.device("user2", IOS_ONLINE, "1");
		// While this authenticated connection is open, user2 counts as online for the notification
		// builder.
		try (ClientFrames client = new ClientFrames(10081, 3)) {
			client.send("AUTH", "PRO#1", "user2", "password2");
			assertTrue(client.read().startsWith("AUTHOK"));
			String id = NotificationFixture.provide(Constants.Action.RELI, "mob4", "hello");
			// Awaiting the offline device's row inside the try block keeps the connection open
			// until the first message has been handled.
			await("[[" + IOS_OFFLINE + ", 2, NoErrorsEncountered]]", HISTORY, id);
		}
		// Checked only after the first message is recorded, so the online user's token must not
		// have reached APNs at all.
		assertTrue(apns.received().stream().noneMatch(r -> IOS_ONLINE.equals(r.token)));
		// the client left without BYEC: its user is offline again
		String next = NotificationFixture.provide(Constants.Action.RELI, "mob4", "again");
		// Both tokens now appear for the second message, with the 0011 token sorted before the
		// 0022 token.
		await("[[" + IOS_ONLINE + ", 2, NoErrorsEncountered], [" + IOS_OFFLINE + ", 2, NoErrorsEncountered]]", HISTORY, next);
	}

	/** Unregistered, BadDeviceToken and NotRegistered make a token inactive; InvalidRegistration does not. */
	@Test
	public void failuresAreRecordedDeadTokensSetInactiveAndFailedOver() throws Exception {
		// One user with four failing devices, two per OS, each expected to yield a different error
		// code.
		NotificationFixture.subscribe("mobB", "mob2");
		NotificationFixture.device("mobB", IOS_DEAD, "1");
		NotificationFixture.device("mobB", IOS_BAD, "1");
		NotificationFixture.device("mobB", ANDROID_DEAD, "2");
		NotificationFixture.device("mobB", ANDROID_BAD, "2");
		String id = NotificationFixture.provide(Constants.Action.RELI, "mob2", "hello");

		assertEquals(410, apnsRequest(IOS_DEAD).status);
		// Rows sort by token: deadbeef first, then fcm-token_2, then not a token before
		// not-a-token because a space sorts below a hyphen.
		await("[[" + IOS_DEAD + ", 0, Unregistered], [" + ANDROID_DEAD + ", 0, NotRegistered], [" + ANDROID_BAD + ", 0, InvalidRegistration], ["
				+ IOS_BAD + ", 0, BadDeviceToken]]", HISTORY, id);
		// Each flag is polled, since it may still change after the history rows appear.
		for (String token : new String[] {IOS_DEAD, IOS_BAD, ANDROID_DEAD}) {
			await("[[N]]", REGISTER, token);
		}
		// InvalidRegistration leaves the device registered.
		assertEquals("[[Y]]", TestDatabase.rows(REGISTER, ANDROID_BAD).toString());
		// containsAll, because FAILED is shared by every test and may already hold entries of
		// other messages.
		await("the failures at the EtcProcessor", () -> NotificationFixture.FAILED.containsAll(Arrays.asList(
				id + "|" + IOS_DEAD + "|mobB|Unregistered|mob2", id + "|" + IOS_BAD + "|mobB|BadDeviceToken|mob2",
				id + "|" + ANDROID_DEAD + "|mobB|NotRegistered|mob2", id + "|" + ANDROID_BAD + "|mobB|InvalidRegistration|mob2")));
	}

	/** No answer from FCM: each device fails as Unavailable and stays active. */
	@Test
	public void unreachableFcmCountsAsUnavailable() throws Exception {
		NotificationFixture.subscribe("mobC", "mob3");
		NotificationFixture.device("mobC", ANDROID_LATER, "2");
		fcm.stop();
		try {
			String id = NotificationFixture.provide(Constants.Action.RELI, "mob3", "hello");
			await("[[" + ANDROID_LATER + ", 0, Unavailable]]", HISTORY, id);
			// Unavailable, unlike NotRegistered, leaves the device registered.
			assertEquals("[[Y]]", TestDatabase.rows(REGISTER, ANDROID_LATER).toString());
			await("the failure at the EtcProcessor", () -> NotificationFixture.FAILED.contains(id + "|" + ANDROID_LATER + "|mobC|Unavailable|mob3"));
		} finally {
			fcm = new FcmStandIn(10091, Arrays.asList(ANDROID_DEAD)).start();
		}
	}

	/** MONT, as the provider protocol puts it on the notification queue: one device, by OS tag. */
	@Test
	public void directMobileMessageGoesToItsDevice() throws Exception {
		// Built by hand instead of through provide: MONT goes straight onto NotificationQueue, and
		// its topic, type iOS with the token as id, names the one device.
		XPMessageData data = new XPMessageData();
		data.setAction(Constants.Action.MONT);
		data.generateMessageId();
		data.setTopic("iOS", IOS_MONT);
		// Each field is key=value; seq and query are checked in the APNs payload below.
		data.addField("message=hi");
		data.addField("seq=7");
		data.addField("query=a=b");
		data.compile();
		((NotificationQueueService) ServiceManagerFactory.findManager("PushServer").getServiceObject("NotificationQueue"))
				.put(new PublishableMessage(data));

		JSONObject ios = new JSONObject(apnsRequest(IOS_MONT).body);
		// seq arrives as an array holding the string 7, so its JSON text is searched for the
		// quoted value.
		assertTrue(ios.toString(), ios.get("seq").toString().contains("\"7\""));
		// a value may itself hold "=": only the first one ends the key
		assertTrue(ios.toString(), ios.get("query").toString().contains("\"a=b\""));
		assertEquals("[\"MONT\"]", ios.get("cmd").toString());
		await("[[" + IOS_MONT + ", 2, NoErrorsEncountered]]", HISTORY, data.getMessageId());
	}

	/** The payload's JSON, which its size check measures, carries each param's value. */
	@Test
	public void payloadJsonCarriesItsParams() {
		// Built without the server; the assertion shows toJsonString writes topicId as a plain
		// string.
		NotificationPayload payload = new NotificationPayload();
		payload.addParam("topicId", "mob1");
		assertEquals("mob1", new JSONObject(payload.toJsonString()).get("topicId"));
	}

	/** A cut to a size in bytes keeps no more than that size. */
	@Test
	public void cutKeepsToTheSize() {
		// Cutting the 11-byte ASCII string hello world to 5 keeps its first 5 bytes, hello.
		StringCutter cutter = new StringCutter();
		assertEquals("hello", cutter.cut("hello world", 5));
	}
}
