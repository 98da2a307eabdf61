/*
 * Sends RELI push messages through PushMessageProvider, one per byte in the control-character
 * array. Each message puts that character between two "a" characters in its first data item. Every
 * message gets its own connection, closed in a finally block after sending, and the loop pauses
 * one second before the next connection. Host, port, id and password default to localhost, 20082,
 * "id" and "pw", and up to four arguments replace them in that order.
 */
import com.talrifen.xpush.api.PushMessageProvider;
import com.talrifen.xpush.api.PushResponse;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.service.provider.LoginFailException;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.provider.XPushMessageException;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.Topic;

import java.io.IOException;
import java.net.UnknownHostException;

public class provider_RELI_controlCharacters_test {

	public static void main(String[] argv) {

		String host = "localhost";
		int port = 20082;
		String id = "id";
		String password = "pw";
		if (argv.length > 0) host = argv[0];
		if (argv.length > 1) port = Integer.parseInt(argv[1]);
		if (argv.length > 2) id = argv[2];
		if (argv.length > 3) password = argv[3];
		PushMessageProvider pushMessageProvider = new PushMessageProvider();
		

		// The try wraps the whole loop, so any exception ends it: later characters are not sent
		// but the connection of a failed send is still closed.
		try {
			// With only 0 in the array the loop runs once, and the first data item is "a", char 0,
			// "a".
			byte contorlCharacters[] = {0};

			for (int i = 0; i < contorlCharacters.length; i++) {

			
				pushMessageProvider.connect(host, port, id, password);
	
				PushMessage pushMessage = new PushMessage();
				pushMessage.setActionType(Constants.ACTION_RELI_STRING);
				pushMessage.setCharsetName("utf-8");
				Topic topic = new Topic();
				topic.setType("NOTI");
				topic.setId("ALL");
				pushMessage.addTopic(topic);
				// 제어문자를 데이터 사이에 넣는다.
				StringBuffer stringBufferData = new StringBuffer();
				stringBufferData.append("a");
				

				stringBufferData.append((char)contorlCharacters[i]);
				stringBufferData.append("a");
				
				pushMessage.addData(stringBufferData.toString());

				// The second data item puts two U+FFFD replacement characters and a newline among
				// its digits.
				pushMessage.addData("222\ufffd\ufffd22\n22");
				pushMessage.addData("XXX");
				pushMessage.setAvailablePeriod(30);
				try {
					PushResponse response = pushMessageProvider.sendPushMessage(pushMessage);
					// Prints only whether the response reports success.
					System.out.println(response.isSucceed());
				} finally {
					pushMessageProvider.close();
				}
				
				try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (LoginFailException e) {
			e.printStackTrace();
		} catch (ConnectionClosedException e) {
			e.printStackTrace();
		} catch (XPushMessageException e) {
			System.out.println("-----------------------------------");
			System.out.println(e.getMessage());
			System.out.println("-----------------------------------");
			e.printStackTrace();
		}

	}

	
}
