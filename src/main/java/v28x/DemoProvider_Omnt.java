/*
 * Sends one message with the OMNT action constant in JSON format to topic NOTI/ALL of project
 * PRO#1 and prints the fields of the server's response. Host, port, id and password have defaults
 * that up to four positional arguments override in that order. The steps run once: setFormat,
 * connect, build, send, print, and close in finally. Any of the caught failures prints its stack
 * trace and still closes the provider.
 */
package v28x;

import com.talrifen.xpush.api.PushMessageProvider;
import com.talrifen.xpush.api.PushResponse;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.service.provider.LoginFailException;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.provider.XPushMessageException;
import com.talrifen.xpush.message.Constants;

import java.io.IOException;
import java.net.UnknownHostException;

public class DemoProvider_Omnt {

	/**
	 * main : xpush Provider를 전송을 테스트하기 위한 예제
	 */

	public static void main(String[] argv) throws IOException {

		String host = "localhost";
		int port = 10082;
		String id = "demo_provider";
		String password = "xpush";
		// Overrides apply by position only; for example, the single argument "myhost" changes the
		// host and keeps port 10082 and the default credentials.
		if (argv.length > 0) host = argv[0];
		if (argv.length > 1) port = Integer.parseInt(argv[1]);
		if (argv.length > 2) id = argv[2];
		if (argv.length > 3) password = argv[3];
		int j = 0;
		byte[] b = new byte[1024];

		for (int i = 0; i < b.length; i++)
			b[i] = 'x';

		PushMessageProvider pushMessageProvider = new PushMessageProvider();

		try {
			// The format is chosen before connect and before the message is built and sent.
			pushMessageProvider.setFormat("JSON");
			pushMessageProvider.connect(host, port, id, password);
			PushMessage pushMessage = new PushMessage();

			// The OMNT action constant sets the action here; the topic, data, period and emergency
			// flag are set the same way as in the RELI multi-topic example.
			pushMessage.setActionType(Constants.ACTION_OMNT_STRING);
			pushMessage.setCharsetName("utf-8");

			// Project id, topic type and topic id are fixed in code, not taken from the arguments.
			pushMessage.setProjectID("PRO#1");
			pushMessage.setTopicType("NOTI");
			pushMessage.setTopicId("ALL");

			pushMessage.addData("테스트");
			pushMessage.addData("123456789");

			pushMessage.setAvailablePeriod(30);
			pushMessage.setEmergencyMessage(true); // 즉시 전송

			// --------------기본 메시지 전송----------------------================================================
			PushResponse response = pushMessageProvider.sendPushMessage(pushMessage);
			// Prints what the server returned; a null response message or topic would raise
			// NullPointerException, which none of the catch clauses handle.
			System.out.println("response.isSucceed() : " + response.isSucceed());
			System.out.println("response.getErrorCode() : " + response.getErrorCode());
			System.out.println("response.getResponseMessage().getMessageId() : " + response.getResponseMessage().getMessageId());
			System.out.println("response.getResponseMessage().getTopic().getType() : " + response.getResponseMessage().getTopic().getType());
			System.out.println("response.getResponseMessage().getTopic().getId() : " + response.getResponseMessage().getTopic().getId());
			// --------------기본 메시지 전송----------------------================================================

		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (LoginFailException e1) {
			e1.printStackTrace();
		} catch (ConnectionClosedException e1) {
			e1.printStackTrace();
		} catch (XPushMessageException e1) {
			e1.printStackTrace();
		} finally {
			// Releases the connection after success or after any of the caught exceptions.
			pushMessageProvider.close();
		}

	}
}
