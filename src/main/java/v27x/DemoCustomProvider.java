/*
 * Connects to a push server with the host, port, id and password given on the command line, builds
 * one PushMessage for the given topic type and id, and sends it. Every argument from the eighth on
 * becomes a data entry. The action argument picks one of two branches: PUSH prints the topic and
 * messages before sending and does not read the reply, while RELI sends and then prints the fields
 * of the returned PushResponse. Each branch connects, builds, sends and closes the provider in its
 * own try/finally.
 */
package v27x;

import com.talrifen.xpush.api.PushMessageProvider;
import com.talrifen.xpush.api.PushResponse;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.service.provider.LoginFailException;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.provider.XPushMessageException;
import com.talrifen.xpush.message.Constants;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class DemoCustomProvider {

	/**
	 * Formats the current local time in 24-hour form, for example 14:05:09, and builds a new
	 * formatter on each call so no formatter instance is shared between callers.
	 */
	public static String getTime() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		return formatter.format(cal.getTime());
	}

	public static void main(String[] args) throws IOException {
		// Eight arguments are the minimum because index 7 starts the message list; with exactly
		// eight there is one message, and each extra argument adds one more.
		if (args.length < 8) {
			System.out.println("[USAGE]: ip  port  id  pw  topicType topicId action message");
			return;
		}

		String host = args[0];
		// A non-numeric port makes parseInt throw NumberFormatException, which main does not
		// catch, so the program stops here before any connection.
		int port = Integer.parseInt(args[1]);
		String id = args[2];
		String password = args[3];

		PushMessageProvider pushMessageProvider;

		// PUSH메시지(토픽에 해당하는 메시지를 관련 클라이언트에 전송)
		String topicType = args[4];
		String topicID = args[5];
		String action = args[6];
		// Fixed validity period given to setAvailablePeriod for every message this program sends.
		int availablePeriod = 30;
		// Copies args[7] up to the end; for example, ten arguments give three messages, args[7],
		// args[8] and args[9].
		String[] messages = Arrays.copyOfRange(args, 7, args.length);

		// The action must match one of the two constants exactly, by case-sensitive equals; any
		// other value prints a hint and returns before a provider is created or connected.
		if (!action.equals(Constants.ACTION_RELI_STRING) && !action.equals(Constants.ACTION_PUSH_STRING)) {
			System.out.println("args[6]: Action is PUSH or RELI");
			return;
		}

		pushMessageProvider = new PushMessageProvider();

		// Action=PUSH 전송
		if (action.equals(Constants.ACTION_PUSH_STRING)) {
			try {
				// Any of the four checked failures from connect skips message building and
				// sending, lands in the matching catch below, and still reaches close in finally.
				pushMessageProvider.connect(host, port, id, password);

				PushMessage pushMessage = new PushMessage();

				pushMessage.setActionType(action);
				pushMessage.setCharsetName("utf-8");
				pushMessage.setTopicType(topicType);
				pushMessage.setTopicId(topicID);
				for (String message : messages) {
					pushMessage.addData(message);
				}
				pushMessage.setAvailablePeriod(availablePeriod);
				pushMessage.setEmergencyMessage(true); // 즉시 전송

				// --------------기본 메시지 전송----------------------================================================
				System.out.print("[" + getTime() + "]: ");
				System.out.println("Topic Type :" + topicType);
				System.out.println("Topic ID   :" + topicID);
				for (String message : messages) {
					System.out.println("Message    :" + message);
				}
				System.out.println();

				// The PushResponse returned here is not kept, and the console lines above are
				// printed before the send, so they appear even when sending fails.
				pushMessageProvider.sendPushMessage(pushMessage);
				// --------------기본 메시지 전송----------------------================================================

			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (LoginFailException e) {
				e.printStackTrace();
			} catch (ConnectionClosedException e) {
				e.printStackTrace();
			} catch (XPushMessageException e) {
				e.printStackTrace();
			} finally {
				// Runs after success and after every caught exception, so the connection opened
				// above is released either way.
				pushMessageProvider.close();
			}
		}

		// Action=RELI 전송
		if (action.equals(Constants.ACTION_RELI_STRING)) {
			try {
				pushMessageProvider.connect(host, port, id, password);

				PushMessage pushMessage = new PushMessage();

				pushMessage.setActionType(action);
				pushMessage.setCharsetName("utf-8");
				pushMessage.setTopicType(topicType);
				pushMessage.setTopicId(topicID);
				for (String message : messages) {
					pushMessage.addData(message);
				}
				pushMessage.setAvailablePeriod(availablePeriod);
				pushMessage.setEmergencyMessage(true); // 즉시 전송

				// --------------기본 메시지 전송----------------------================================================
				System.out.print("[" + getTime() + "]: ");

				// In this branch the response is read, so the message id and topic reported back
				// by the server can be printed.
				PushResponse response = pushMessageProvider.sendPushMessage(pushMessage);
				System.out.println("response.isSucceed() : " + response.isSucceed());
				System.out.println("response.getErrorCode() : " + response.getErrorCode());
				// These chained calls expect a non-null response message and topic; a null here
				// raises NullPointerException, which none of the catch clauses handle, so it
				// leaves main after close runs.
				System.out.println("response.getResponseMessage().getMessageId() : " + response.getResponseMessage().getMessageId());
				System.out.println("response.getResponseMessage().getTopic().getType() : " + response.getResponseMessage().getTopic().getType());
				System.out.println("response.getResponseMessage().getTopic().getId() : " + response.getResponseMessage().getTopic().getId());

				// Unlike the PUSH branch, the messages are echoed after the send and the response
				// fields.
				for (String message : messages) {
					System.out.println("Message :" + message);
				}
				System.out.println();
				// --------------기본 메시지 전송----------------------================================================

			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (LoginFailException e) {
				e.printStackTrace();
			} catch (ConnectionClosedException e) {
				e.printStackTrace();
			} catch (XPushMessageException e) {
				e.printStackTrace();
			} finally {
				pushMessageProvider.close();
			}
		}

	}
}
