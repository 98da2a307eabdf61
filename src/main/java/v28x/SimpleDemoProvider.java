/*
 * Connects a non-binary push provider in project mode, sends one NOTI message with two data
 * strings to topic 0001 of project reqm, prints fields of the server's response and closes the
 * connection. Unlike the binary demos, connect failures are only printed and the program goes on
 * to the send.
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
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.UnknownHostException;

/**
 * Project and topic are fixed. Host, port, id and password come from the arguments, in that order
 * (default localhost 20082 demo changeit).
 */
public class SimpleDemoProvider {

	public static void main(String argv[]){
		String  host = "localhost";
		int     port = 20082;
		String  id = "demo";
		String  password = "changeit";
		if (argv.length > 0) host = argv[0];
		if (argv.length > 1) port = Integer.parseInt(argv[1]);
		if (argv.length > 2) id = argv[2];
		if (argv.length > 3) password = argv[3];
		
		System.out.println( "host="+host +", port="+port +", id="+id+", password=****" );
		PushMessageProvider pushMessageProvider = new PushMessageProvider();
		pushMessageProvider.setUseProject(true);
		
		try {
			pushMessageProvider.connect(host, port, id, password);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ConnectException e) {
			e.printStackTrace();
		} catch (LoginFailException e) {
			e.printStackTrace();
		} catch (ConnectionClosedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// This send runs even when connect failed above.
		try {
			PushMessage pushMessageNOTI = new PushMessage();
			// The action type is set from the library's Constants value rather than a literal
			// string.
			pushMessageNOTI.setActionType(Constants.ACTION_RELI_STRING);
			pushMessageNOTI.setCharsetName("utf-8");
			pushMessageNOTI.setProjectID("reqm");
			pushMessageNOTI.setTopicType("NOTI");
			pushMessageNOTI.setTopicId("0001");
			pushMessageNOTI.addData("Sample Push Message1");
			pushMessageNOTI.addData("Sample Push Message2");
			
			PushResponse response = pushMessageProvider.sendPushMessage(pushMessageNOTI);

			// Prints the success flag and error code, then the message id and the topic type and
			// id carried in the response message.
			System.out.println("response.isSucceed() : " + response.isSucceed());
			System.out.println("response.getErrorCode() : " + response.getErrorCode());
			System.out.println("response.getResponseMessage().getMessageId() : " + response.getResponseMessage().getMessageId());
			System.out.println("response.getResponseMessage().getTopic().getType() : " + response.getResponseMessage().getTopic().getType());
			System.out.println("response.getResponseMessage().getTopic().getId() : " + response.getResponseMessage().getTopic().getId());
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (XPushMessageException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			// A failure while closing is discarded, so main still returns normally.
			pushMessageProvider.close();
		} catch (IOException e) {
		}
	}
}
