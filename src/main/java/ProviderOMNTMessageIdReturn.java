/*
 * Connects to a push server, sends one message to the NOTI/ALL topic and prints what the server
 * returns. Host, port, id and password come from the first four arguments, and each falls back to
 * a default when absent. The message carries the OMNT action type, a UTF-8 charset, two data
 * items, an available period of 30 and the emergency flag. The reply is printed per returned
 * message, as the response's toString and as its raw body. Checked exceptions only print a stack
 * trace, and close runs in finally whether or not connect succeeded.
 */
import com.talrifen.xpush.api.PushMessageProvider;
import com.talrifen.xpush.api.PushResponse;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.service.provider.LoginFailException;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.provider.ResponsePushMessage;
import com.talrifen.xpush.fw.service.provider.XPushMessageException;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.util.PushMessageUtil;

import java.io.IOException;
import java.net.UnknownHostException;

public class ProviderOMNTMessageIdReturn {
	
	public static  void main(String[] args){
		
		String host = "localhost";
		int port = 20082;
		String id = "id";
		String password = "pw";
		if (args.length > 0) host = args[0];
		// Parsed outside the try, so a non-numeric second argument ends main with a
		// NumberFormatException before any connection or close.
		if (args.length > 1) port = Integer.parseInt(args[1]);
		if (args.length > 2) id = args[2];
		if (args.length > 3) password = args[3];
		
		PushMessageProvider pushMessageProvider = new PushMessageProvider();
		try {
		    pushMessageProvider.connect(host, port, id, password);
		    
		    PushMessage pushMessage = new PushMessage();
		    pushMessage.setActionType(Constants.ACTION_OMNT_STRING);
		    pushMessage.setCharsetName("utf-8");
		    pushMessage.setTopic("NOTI", "ALL");
		    pushMessage.addData("hi");
		    pushMessage.addData("hello");
		    pushMessage.setAvailablePeriod(30);
		    pushMessage.setEmergencyMessage(true);
		        
		    PushResponse response = pushMessageProvider.sendPushMessage(pushMessage);
		    System.out.println(response.isSucceed());

		    ResponsePushMessage[] messages = response.getMessages();
		    
		    // Each returned message prints its message id and its topic, whole and split into type
		    // and id.
		    for (ResponsePushMessage responseMessage : messages) {
		        String messageId = responseMessage.getMessageId();
		        Topic topic = responseMessage.getTopic();
		        System.out.println("messageId : "+messageId);
		        System.out.println("Topic : "+topic);
		        System.out.println("TopicType : "+topic.getType());
		        System.out.println("TopicId : "+topic.getId());
		    }
		    System.out.println("---------------------------------------");
		    System.out.println(response.toString());
		    
		    System.out.println("---------------------------------------");
		    System.out.println(PushMessageUtil.hexAndRaw(response.getBody()));
		    System.out.println(PushMessageUtil.makeReadable(response.getBody()));

		} catch (UnknownHostException  e) {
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
		    try {
		        // Close failures are caught here, so they never replace an exception already
		        // propagating or escape main.
		        pushMessageProvider.close();
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		}
	}
}
