/*
 * Connects a PushMessageProvider to a push server and publishes a fixed series of test messages.
 * Host, port, id and password have local defaults, which up to four command-line arguments replace
 * in that order. For each of ten price steps and five stock codes it sends a NOTI message with the
 * code and price, then an OPDT message with the current time, and pauses two seconds after each
 * pair. The provider is closed in a finally block whether sending finishes or stops on the first
 * error.
 */
import com.talrifen.xpush.api.PushMessageProvider;
import com.talrifen.xpush.api.PushResponse;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.service.provider.LoginFailException;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.provider.XPushMessageException;
import com.talrifen.xpush.message.Constants;

import java.io.IOException;
import java.net.UnknownHostException;

public class DemoPushMessageProviderReliable {
	
    public static void main(String[] args) {
    	
        String host = "localhost";
        int port = 10082; 		//tcp port number
        String id = "id";    //id
        String password = "pw";  //password

        if (args.length > 0) {
        	host = args[0];
        }
        if (args.length > 1) {
        	// A non-numeric second argument throws NumberFormatException here, which is not caught
        	// and ends the program before any connection is made.
        	port = Integer.parseInt(args[1]);
        }
        if (args.length > 2) {
        	id = args[2];
        }
        if (args.length > 3) {
        	password = args[3];
        }
        System.out.println("host=" + host + ", port=" + port + ", id=" + id + ", password=****");
        
        String testStockCodes[] = {"1001", "1002", "1003", "1004", "1005"};

        PushMessageProvider pushMessageProvider = new PushMessageProvider();
        // messages with a message type and id go over the text protocol
        pushMessageProvider.setFormat("BINARY");
        // Any connect failure prints its stack trace and exits with status 0, so the send loop and
        // its finally block are only reached with a connected provider.
        try {
			pushMessageProvider.connect(host, port, id, password);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			System.exit(0);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(0);
		} catch (LoginFailException e) {
			e.printStackTrace();
			System.exit(0);
		} catch (ConnectionClosedException e) {
			e.printStackTrace();
			System.exit(0);
		}

        try {
        	String MESAGE_TYPE_1 = "NOTI";
        	String MESAGE_TYPE_2 = "OPDT";
        	
        	//XPUSH NOTI topic
        	for(int i=19000; i<20000; i+=100) {
                // The outer loop runs i = 19000, 19100 … 19900, ten steps. With five codes that
                // gives 50 passes, 100 messages in all, and at least 100 seconds of sleeping.
                for (int j = 0; j < testStockCodes.length; j++) {
                	
                	// The stock code doubles as the message ID: the pass with i = 19000 and j = 0
                	// sends ID "1001" with data "1001", "19000".
                	String messageId = testStockCodes[j];
                	String stockCode = testStockCodes[j];
                	String price = i + "";
               
                	////////////////////
                	// push messages
                	PushMessage pushMessage1 = new PushMessage();
                	pushMessage1.setCharsetName("utf-8");
                	pushMessage1.setActionType(Constants.ACTION_RELI_STRING );
                	pushMessage1.setMessageType(MESAGE_TYPE_1);
                	pushMessage1.setMessageId(messageId);
                	pushMessage1.addData(stockCode);
                	pushMessage1.addData(price);
                	
                	PushResponse response = pushMessageProvider.sendPushMessage( pushMessage1 );
                	System.out.println("send push==> \n" + response);
                	
                	//XPUSH OPDT topic
                	PushMessage pushMessage2 = new PushMessage();
                	pushMessage2.setCharsetName("utf-8");
                	pushMessage2.setActionType(Constants.ACTION_RELI_STRING );
                	java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat( "HH:mm:ss" );
    				String currentTime = "pushed current time  : "+formatter.format(new java.util.Date())+"";
					pushMessage2.setMessageType(MESAGE_TYPE_2);
                	// The OPDT message uses "ALL" as both its ID and its first data value; its
                	// second value is the send time, e.g. "pushed current time  : 14:03:27".
                	pushMessage2.setMessageId("ALL");
                	pushMessage2.addData("ALL");
                	pushMessage2.addData(currentTime);

                	PushResponse response2 = pushMessageProvider.sendPushMessage(pushMessage2);
                	System.out.println("push message sent. '"+currentTime+"'");
                	System.out.println("push message sent. stock code=" + testStockCodes[j] + ", price=" + i);
                	System.out.println("send pushset==> \n" + response2);
                	System.out.println();
                	
                	// An interrupted sleep is swallowed and the loop goes on to the next message.
                	try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {}
                }
        	}
        	
		} catch (IOException e) {
			// An IOException or XPushMessageException from either send abandons the remaining
			// iterations, and execution falls through to the finally block.
			e.printStackTrace();
			System.out.println("Exception e="+e);
		} catch (XPushMessageException e) {
			e.printStackTrace();
		} finally {
			try {
				// Exceptions from close are printed and not rethrown, so main still returns
				// normally.
				pushMessageProvider.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
}
