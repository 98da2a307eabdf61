/*
 * Acts as a push provider: it logs in to XPush, then repeatedly publishes a price for each of five
 * stock codes on the CPDT topic, each followed by the current time on OPDT topic ALL. A connection
 * or login failure prints the stack trace and ends the process with status 0. Sends are paced two
 * seconds apart, and a send failure skips the rest of that round's codes.
 */
package v25x;

import com.talrifen.xpush.api.PushMessageProvider;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.service.provider.LoginFailException;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.provider.XPushMessageException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * You can test this class to send push message.<br>
 * Usage: java DemoProvider_Push [host] [port] [user id] [password]<br>
 * If you run java DemoProvider_Push, you can connect to XPush using host=localhost, port=10082, user id=id, password = pw . <br>
 *
 */
public class DemoProvider_Push {

	public static void main(String[] args) {

		String host = "localhost";
		int port = 10082;
		String id = "id";
		String password = "pw";

		if (args.length > 0) host = args[0];
		if (args.length > 1) port = Integer.parseInt(args[1]);
		if (args.length > 2) id = args[2];
		if (args.length > 3) password = args[3];
		
		System.out.println("host=" + host + ", port=" + port + ", id=" + id + ", password=" + password);
		
		PushMessageProvider pushMessageProvider = new PushMessageProvider();
		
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

 		String[] testStockCodes = {"1001", "1002", "1003", "1004", "1005"};
		String topicId = null;
		
		//종목별 시세 PUSH Service
		for(int i = 10000; i<100000; i+=100){
			// The price i runs 10000, 10100, ... 99900, giving 900 rounds. Each round sends five
			// CPDT/OPDT pairs, which takes about ten seconds because of the two-second sleep.
			topicId = null;
			PushMessage pushMessage = null;
			try {		
				for (int j = 0; j < testStockCodes.length; j++) {			
					topicId = testStockCodes[j];	//종목코드를 Topic ID로 사용				
					//종목별 시세 데이터 PUSH 
					final String stockCode = testStockCodes[j];
					// Every code in a round gets the same price text, for example "10100" in the
					// second round.
					final String price = i+"";
				
					PushMessage pushMessageCPDT = new PushMessage();
					pushMessageCPDT.setCharsetName("utf-8");
					pushMessageCPDT.setTopicType("CPDT");
					pushMessageCPDT.setTopicId(topicId);
					pushMessageCPDT.addData(price);
					
					pushMessageProvider.sendPushMessage(pushMessageCPDT);
					
					//현재시간 PUSH 
					PushMessage pushMessageOPDT = new PushMessage();
					pushMessageOPDT.setCharsetName("utf-8");
					// HH gives a 24-hour clock, so a send at 2:05:09 PM reads 14:05:09.
					SimpleDateFormat formatter = new SimpleDateFormat( "HH:mm:ss");
					String currentTime =  "pushed current time  : " + formatter.format(new Date());
						
					pushMessageOPDT.setTopicType("OPDT");
					pushMessageOPDT.setTopicId("ALL");
					pushMessageOPDT.addData(currentTime);;
						
					pushMessageProvider.sendPushMessage(pushMessageOPDT);
					
					System.out.println("push message sent. '" + currentTime + "'");
					System.out.println("push message sent. stock code=" + testStockCodes[j] + ", price=" + price);
					
					try {
						Thread.sleep(2000); // 2000 = 2초 ( 시세 Push 주기 설정 2초 간격)
					}catch(InterruptedException e){
						// An interrupt during the pause returns from main and stops all further
						// sends.
						return;
					}
				}
			} catch (IOException e) {
				// An IOException or XPushMessageException abandons the remaining codes of this
				// round, and the outer loop continues with the next price.
				e.printStackTrace();
				System.out.println("Exception e=" + e);
			} catch (XPushMessageException e) {
				e.printStackTrace();
			}
		}
	}
}
