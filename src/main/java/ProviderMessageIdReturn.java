/*
 * Command-line client that connects to a push server as a message provider, sends one message and
 * prints what the server returns for it. Host, port, account and password come from up to four
 * arguments and default to localhost, 10082, id and pw. The message goes to topic NOTI/ALL with
 * the data hi and hello and an available period of 30. The program prints the response's success
 * flag, each returned message id with its topic, and the body in two renderings. The provider is
 * closed in finally, whatever happened.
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

public class ProviderMessageIdReturn {
    public static void main(String[] argv){
		String host = "localhost"; //푸시 서버 IP Address
		int port=10082;  //Provider 의 port 번호
		String id="id";    //사용자 계정
		String password="pw"; //사용자 비밀번호
		if (argv.length > 0) host = argv[0];
		// A non-numeric second argument throws NumberFormatException here, outside the try, so
		// main ends before connecting.
		if (argv.length > 1) port = Integer.parseInt(argv[1]);
		if (argv.length > 2) id = argv[2];
		if (argv.length > 3) password = argv[3];
		
		// Created before the try so that the finally block can close it even when connect fails.
		PushMessageProvider pushMessageProvider = new PushMessageProvider();
        try {
        	// connect Server
			pushMessageProvider.connect(host, port, id, password);

			// Message Send
            PushMessage pushMessage = new PushMessage();
            pushMessage.setActionType(Constants.ACTION_RELI_STRING);
            pushMessage.setCharsetName("utf-8");
            pushMessage.addTopic("NOTI", "ALL");
            pushMessage.addData("hi");
            pushMessage.addData("hello");
            pushMessage.setAvailablePeriod(30);
            
            
            PushResponse response= pushMessageProvider.sendPushMessage(pushMessage);
            System.out.println(response.isSucceed());
           
            ResponsePushMessage[] messages=response.getMessages();
           
            // Each entry pairs a message id from the response with its topic.
            for(ResponsePushMessage responseMessage :messages){
            	String messageId=responseMessage.getMessageId();
            	Topic topic=responseMessage.getTopic();
            	System.out.println("messageId : "+messageId);
            	System.out.println("Topic : "+topic);
            	System.out.println("TopicType : "+ topic.getType());
            	System.out.println("TopicId : "+topic.getId());
            	
            }
            
            System.out.println("---------------------------------------");
            System.out.println(response.toString());
            System.out.println("---------------------------------------");
            System.out.println(PushMessageUtil.hexAndRaw(response.getBody()));
            System.out.println(PushMessageUtil.makeReadable(response.getBody()));
            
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
            // Message Disconnect
			try {
				// Errors from close are printed and swallowed, so they cannot replace an exception
				// already handled above.
				pushMessageProvider.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
}
