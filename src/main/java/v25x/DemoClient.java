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
 * Usage: java DemoClient [host] [port] [user id] [password]<br>
 * If you run java DemoClient, you can connect to XPush using host=localhost, port=10081, user id=id. <br>
 *
 */
public class DemoClient {

	public static void main(String[] args) throws IOException, InterruptedException, XPMessageException {
		String host = "localhost";
		int port = 10081;
		String id = "id";
		String password = "pw";
		

		String USERID = "id";
		
		if (args.length > 0) host = args[0];
		if (args.length > 1)	port = Integer.parseInt(args[1]);
		if (args.length > 2) id = USERID = args[2];
		if (args.length > 3) password = args[3];
		
		System.out.println("host=" + host + ", port=" + port + ", id=" + id + ", password=" + password);
		
		XPSubChannel3 ch = XPSubChannel3.open();
		ch.connect(host, port);
		
		// The login uses USERID, which takes the id argument when one is given.
		ch.login(USERID, password);
		
		//NOTI-ALL
		ch.subscribeNoWait("NOTI", "ALL");	
		// sendREQD follows each NOTI subscription with the same topic type and id; OPDT and CPDT
		// get no such request.
		ch.sendREQD(USERID, "NOTI", "ALL");	
		
		//NOTI-TOBE
		ch.subscribeNoWait("NOTI", "TOBE");	
		ch.sendREQD(USERID, "NOTI", "TOBE");	
		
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
				// A null result counts as an idle period, so a keepalive is sent and the loop
				// waits again.
				XPMessage message = ch.message(new XPMessage(), 10000);
				if (message == null) {
					ch.keepaliveNoWait();
					continue;
				}
	
				// KEEP, ADDF and HEAD messages are skipped before any printing.
				if (message.getHeader().getAction() == Constants.Action.KEEP) continue;
				if (message.getHeader().getAction() == Constants.Action.ADDF) continue;
				if (message.getHeader().getAction() == Constants.Action.HEAD) continue;
			
				if (message.getHeader().getAction() == Constants.Action.PUSH) message.print(System.out);

				if (message.getHeader().getAction() == Constants.Action.RELI) {
					message.print(System.out);
					// RELI messages are printed, then answered with ACKN and then RECT, in that
					// order.
					ch.sendACKN(message,USERID);
					
					ch.sendRECT(message,USERID);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			// On any failure, bye fills this list, and only its TYPE messages are printed.
			List<XPMessage> messages = new ArrayList<XPMessage>();
			ch.bye(messages);
			for (XPMessage message : messages) {
				if (message.getHeader().getAction() == Constants.Action.TYPE) message.print(System.out);
			}
		}
	}
}
