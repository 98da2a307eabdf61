/*
 * Runs a subscriber that connects and logs in to XPush, subscribes to the NOTI, OPDT and CPDT
 * topics, then loops reading messages and printing the PUSH and RELI ones. Each RELI message is
 * answered with a RECT sent under the login id, and a read that returns null triggers a keepalive.
 * Any exception leaves the loop, closes the session with bye and prints the TYPE messages that bye
 * returns.
 */
package v25x;

import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageException;
import com.talrifen.xpush.message.XPSubChannel3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * You can test this class to receive push messages.<br>
 * Usage: java DemoClient_Push [host] [port] [user id] [password]<br>
 * If you run java DemoClient_Push, you can connect to XPush using host=localhost, port=10081, user id=id. <br>
 *
 */
public class DemoClient_Push {

	public static void main(String[] args) throws IOException, InterruptedException, XPMessageException {
		String host = "localhost";
		int port = 10081;
		String id = "id";
		String password = "pw";

		String USERID = "000000001";
		String action = "push";
		
		if (args.length > 0) host = args[0];
		if (args.length > 1) port = Integer.parseInt(args[1]);
		if (args.length > 2) id = args[2];
		if (args.length > 3) password = args[3];
		if (args.length > 4) action = args[4];
		
		System.out.println("host=" + host + ", port=" + port + ", id=" + id + ", password=" + password);
		
		// USERID is set from id here, so the login and every RECT reply use the third argument, or
		// "id" when it is absent.
		USERID = id;
		
		XPSubChannel3 ch = XPSubChannel3.open();
		ch.connect(host, port);
		ch.login(USERID, password);
		
		//'NOTI' TOPIC 구독
		ch.subscribeNoWait("NOTI", "ALL");

		//'NOTI' TOPIC 구독		
		ch.subscribeNoWait("NOTI", "TOBE");

		//'OPDT' TOPIC 구독
		ch.subscribeNoWait("OPDT", "ALL");

		//'CPDT' TOPIC 구독
		ch.subscribeNoWait("CPDT", "1001");
		ch.subscribeNoWait("CPDT", "1002");
		ch.subscribeNoWait("CPDT", "1003");
		ch.subscribeNoWait("CPDT", "1004");
		ch.subscribeNoWait("CPDT", "1005");
		
		try {
			while(true) {
				// Waits for the next message with the argument 10000; a null result is treated as
				// an idle period and answered with a keepalive that does not wait for a reply.
				XPMessage message = ch.message(new XPMessage(), 10000);
				if (message == null) {
					ch.keepaliveNoWait();
					continue;
				}
	
				if (message.getHeader().getAction() == Constants.Action.KEEP) continue;
				if (message.getHeader().getAction() == Constants.Action.ADDF) continue;
				if (message.getHeader().getAction() == Constants.Action.HEAD) continue;
			
				if (message.getHeader().getAction() == Constants.Action.PUSH) message.print(System.out);

				if (message.getHeader().getAction() == Constants.Action.RELI) {
					message.print(System.out);
					ch.sendRECT(message,USERID);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			List<XPMessage> messages = new ArrayList<XPMessage>();
			// bye fills the given list, and only the TYPE messages from it are printed.
			ch.bye(messages);
			for (XPMessage message : messages) {
				if (message.getHeader().getAction() == Constants.Action.TYPE) message.print(System.out);
			}
		}
	}
}
