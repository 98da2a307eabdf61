/*
 * Starts a gateway that refuses the DEAD token, then a server whose definition swaps the connector
 * for JavapnsConnector, along with the key store and EtcProcessor changes from
 * NotificationFixture. The test registers two devices for one subscriber and provides an OMNT
 * message. It waits until the good token's history row holds result 2 and the refused token is set
 * inactive. Then it checks the frame the gateway received for the good token.
 */
package com.talrifen.xpush.service.notification;

import static org.junit.Assert.assertEquals;

import com.talrifen.xpush.TestServer;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.apns.ApnsGatewayStandIn;

/**
 * The javapns connector (JavapnsConnector, enhanced binary format) against the gateway stand-in
 * on the definition's sandbox gateway address.
 */
public class JavapnsTest {
	static final String TOKEN = "a0a1a2a3a4a5a6a7a8a9aaabacadaeafb0b1b2b3b4b5b6b7b8b9babbbcbdbebf";
	/**
	 * Same length as TOKEN, differing only in its first two bytes.
	 */
	static final String DEAD = "dead" + TOKEN.substring(4);

	private static MiPlatformPublisherService publisher;
	private static ApnsGatewayStandIn gateway;

	@BeforeClass
	public static void start() throws Exception {
		NotificationFixture.clean("jpns");
		String keyStore = NotificationFixture.keyStore("javapns");
		gateway = new ApnsGatewayStandIn(2195, 2196, keyStore, NotificationFixture.PASSWORD, Collections.singletonList(DEAD)).start();
		List<String> changes = NotificationFixture.keyStoreAndEtcProcessor(keyStore);
		// One old and new text pair that swaps the connector class in the definition.
		changes.addAll(Arrays.asList("connector.XPushApnsConnector</attribute>", "connector.JavapnsConnector</attribute>"));
		publisher = TestServer.start("javapns", changes.toArray(new String[0]));
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop(publisher);
		gateway.stop();
		NotificationFixture.clearTrust();
	}

	/** The results javapns returns are recorded: the good token sent, the refused one set inactive. */
	@Test
	public void notificationReachesTheGatewayAndItsResultsAreRecorded() throws Exception {
		NotificationFixture.subscribe("jpns", "jp1");
		NotificationFixture.device("jpns", TOKEN, "1");
		NotificationFixture.device("jpns", DEAD, "1");
		String id = NotificationFixture.provide(Constants.Action.OMNT, "jp1", "hello");

		// Waits for the good token's result rather than reading it once, since the send completes
		// asynchronously.
		NotificationFixture.await("[[2]]", "select RESULT from t_notification where MESSAGE_ID=? and DEVICE_TOKEN=?", id, TOKEN);
		NotificationFixture.await("[[N]]", NotificationFixture.REGISTER, DEAD);
		ApnsGatewayStandIn.Notification sent = gateway.received().stream().filter(n -> TOKEN.equals(n.token)).findFirst().get();
		assertEquals(TOKEN, sent.token);
		assertEquals(0, sent.status);
		// The payload's aps object must carry the alert text and a badge of 1.
		JSONObject aps = new JSONObject(sent.payload).getJSONObject("aps");
		assertEquals("새로운 메세지가 왔습니다.", aps.get("alert"));
		assertEquals(1, aps.get("badge"));
	}
}
