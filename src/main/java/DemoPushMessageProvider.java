/*
 * Connects to a push server as a provider, taking host, port, id and password from the first four
 * arguments or from defaults, then sends a stream of price updates. For each price from 10000 to
 * 19900 and each of five stock codes, it builds a set holding a CPDT message with the code and
 * price and an OPDT message addressed to "ALL" with the current time, sends it and pauses two
 * seconds. A failed connect exits the process, a failed send ends the loop, and either way the
 * provider is closed at the end.
 */
import com.talrifen.xpush.api.PushMessageProvider;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.service.provider.DifferentActionTypeException;
import com.talrifen.xpush.fw.service.provider.LoginFailException;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.provider.PushMessageSet;
import com.talrifen.xpush.fw.service.provider.XPushMessageException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DemoPushMessageProvider {

    public static void main(String[] args) {

        String host = "localhost";
        int port = 10082; 
        String id = "id";
        String password = "pw";
        
        if (args.length > 0) {
            host = args[0];
        }
        if (args.length > 1) {
            // A non-numeric port throws NumberFormatException, which nothing catches, so main ends
            // before any connection is made.
            port = Integer.parseInt(args[1]);
        }
        if (args.length > 2) {
            id = args[2];
        }
        if (args.length > 3) {
            password = args[3];
        }
            
        System.out.println("host=" + host + ", port=" + port + ", id=" + id + ", password=****");

        String[] testStockCodes = { "1001", "1002", "1003", "1004", "1005" };
        
        PushMessageProvider pushMessageProvider = new PushMessageProvider();
        // message sets go over the text protocol
        pushMessageProvider.setFormat("BINARY");
        
        try {
            // connect must succeed before any send; each failure below prints its trace and exits
            // with status 0, so the loop never runs without a connection.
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
    		final String MESAGE_TYPE_1 = "CPDT";
    		final String MESAGE_TYPE_2 = "OPDT";
    		
            // i takes 100 values, 10000, 10100, … 19900; with five codes per value that makes 500
            // sets.
            for (int i = 10000; i < 20000; i = i + 100) {
                for (int j = 0; j < testStockCodes.length; j++) {

                	// The stock code also serves as the CPDT message id.
                	String messageId = testStockCodes[j];
                	String stockCode = testStockCodes[j];
                	String price = i + "";

    				// A fresh set on every pass, so each send carries only this pass's two
    				// messages.
    				PushMessageSet pushMessageSet = new PushMessageSet();

    				// CPDT message for the stock code
    				PushMessage pushMessage1 = new PushMessage();
    				pushMessage1.setCharsetName("utf-8");
    				pushMessage1.setMessageType(MESAGE_TYPE_1);
    				
    				
    				pushMessage1.setMessageId(messageId);
    				pushMessage1.addData(stockCode);
    				pushMessage1.addData(price);
    				
    				pushMessageSet.addMessage(pushMessage1);
    				
    				// OPDT message for ALL
    				PushMessage pushMessage2 = new PushMessage();
    				pushMessage2.setCharsetName("utf-8");
    				
    				// HH is the 24-hour clock in local time, so 2 PM formats as "14:00:00".
    				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
    				String currentTime = "pushed current time  : " + formatter.format(new Date());
    				    				
    				pushMessage2.setMessageType(MESAGE_TYPE_2);
    				pushMessage2.setMessageId("ALL");
    				pushMessage2.addData("ALL");
    				pushMessage2.addData(currentTime);    				
    				
    				pushMessageSet.addMessage(pushMessage2);
    				
                    // One call sends both messages in the set.
                    pushMessageProvider.sendPushMessage(pushMessageSet);
                   
                    System.out.println("push message sent. '" + currentTime + "'");                	 
                    System.out.println("push message sent. stock code=" + testStockCodes[j] + ", price=" + i);
                    		
    				try {
    					// The two-second pause makes a full run of 500 sets last at least 1000
    					// seconds; an interrupt only cuts one pause short.
    					Thread.sleep(2000);
    				} catch (InterruptedException ignored) { }
                }
            }
            
        } catch (IOException e) {
        	// An IOException abandons every remaining set, not just the current one.
        	e.printStackTrace();
            System.out.println("Exception e=" + e);
        } catch (DifferentActionTypeException e) {
			e.printStackTrace();
		} catch (XPushMessageException e) {
			e.printStackTrace();
		} finally {
			// close runs whether or not every send succeeds.
			try {
				// A failure while closing is printed and not rethrown.
				pushMessageProvider.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

    }
    
}
