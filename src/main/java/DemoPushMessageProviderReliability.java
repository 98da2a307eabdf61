/*
 * Connects as a provider with the same argument handling as DemoPushMessageProvider, then sends
 * one message set 30 times, two seconds apart. The set holds a single NOTI message with id "TOBE"
 * carrying "TOBE" and a timestamp, and its action type is "RELI". A failed connect exits the
 * process, a failed send ends the loop, and either way the provider is closed at the end.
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

public class DemoPushMessageProviderReliability {

    public static void main(String[] args) {

        String host = "localhost";
        int port = 10082; 
        String id = "id";
        String password = "pw";
        
        if (args.length > 0) {
            host = args[0];
        }
        if (args.length > 1) {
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
    		final String MESAGE_TYPE = "NOTI";; 

			PushMessageSet pushMessageSet = new PushMessageSet();

			PushMessage pushMessage2 = new PushMessage();
			pushMessage2.setCharsetName("utf-8");
			
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			// Computed once, so all 30 sends carry and print the same time.
			String currentTime = "pushed current time  : " + formatter.format(new Date());
				    				
			pushMessage2.setMessageType(MESAGE_TYPE);
			pushMessage2.setMessageId("TOBE");
			pushMessage2.addData("TOBE");
			pushMessage2.addData(currentTime);
				
			pushMessageSet.addMessage(pushMessage2);
			// The set, including this action type, is fully built before the loop and then reused
			// unchanged on every send.
			pushMessageSet.setActionType("RELI");
			
			// k runs from 0 to 29 and is printed before each send.
			final int pushCount = 30;
			
			for(int k = 0; k < pushCount; k++)
			{
				System.out.println("Push Count : " + k);
				// An exception from any send skips all remaining passes and goes to the catch
				// blocks below.
				pushMessageProvider.sendPushMessage(pushMessageSet);
	            System.out.println("push message sent. '" + currentTime + "'");                	 
	    		
				try {
					// An interrupt prints a trace, and the loop carries on with the next send.
					Thread.sleep(2000);
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
        } catch (IOException e) {
        	e.printStackTrace();
            System.out.println("Exception e=" + e);
        } catch (DifferentActionTypeException e) {
			e.printStackTrace();
		} catch (XPushMessageException e) {
			e.printStackTrace();
		} finally {
            // close is reached whether the sends succeed or an exception ends them.
			try {
				pushMessageProvider.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

    }
    
}
