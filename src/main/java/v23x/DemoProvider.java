/*
 * Publishes sample price data through PushMessageProvider. After connecting and logging in, it
 * walks prices upward and, for each of five stock codes, sends a CPDT message carrying the price
 * and then an OPDT message carrying the current time, pausing two seconds after each pair. Each
 * message is a fresh PushMessage whose charset, topic type and topic id are set before its data is
 * added. The provider is closed once the price loop finishes.
 */
package v23x;

import com.talrifen.xpush.api.PushMessageProvider;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.service.provider.LoginFailException;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.provider.XPushMessageException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DemoProvider {
	public static void main(String args[]){
		String host           = "localhost";
        int port               = 10082;	
		String id             = "id";
		String password       = "pw";
		
		if(args.length > 0){
			host = args[0];
		}
		if(args.length > 1){
			port = Integer.parseInt(args[1]);
		}
		if(args.length > 2){
			id = args[2];
		}
		if(args.length > 3){
			password = args[3];
		}
		System.out.println("host=" + host + ", port=" + port + ", id=" + id + ", password=****");
		
		String testStockCodes[] = { "1001", "1002", "1003", "1004", "1005", };
		
		PushMessageProvider pushMessageProvider = new PushMessageProvider();
		// Any connect or login failure prints the trace and exits the process with status 0, so
		// nothing below runs without a live connection.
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
		
		// ii takes 900 values, 10000 through 99900; with five codes and a two-second sleep per
		// code, a full run sends 4500 CPDT and 4500 OPDT messages over about 9000 seconds.
		for (int ii = 10000; ii < 100000; ii += 100 ) {    //5종목의 가격을 100씩 증가
			 try {
				 String topicId = null;
            	 PushMessage pushMessage = null;
       		 for (int jj = 0; jj < testStockCodes.length; jj++) {
           	    topicId = testStockCodes[jj];			//CPDT 메시지 
           	 
					// #CPDT  종목코드별 가격을 설정한다.
           		 	String stockCode = testStockCodes[jj];
           		 	// The price is the loop value as text, so every code gets the same price in
           		 	// one pass, e.g. "10100" on the second pass.
           		 	String price     = ii + "";
					PushMessage pushMessageCPDT = new PushMessage();  //공통 정보 설정
					pushMessageCPDT.setCharsetName ("utf-8");
					pushMessageCPDT.setTopicType  ("CPDT");
					pushMessageCPDT.setTopicId    (topicId);

					pushMessageCPDT.addData (price);
					pushMessageProvider.sendPushMessage(pushMessageCPDT);
			 
           		 	//OPDT 메시지 - TimeStamp 설정
           		 	PushMessage pushMessageOPDT = new PushMessage();
           		 	pushMessageOPDT.setCharsetName("utf-8");
	        	    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
	        	    String currentTime = "pushed current time  : " + formatter.format(new Date());

           		 	pushMessageOPDT.setTopicType ("OPDT");
           		 	pushMessageOPDT.setTopicId   ("ALL");
           		 	pushMessageOPDT.addData      (currentTime);
           		 	pushMessageProvider.sendPushMessage(pushMessageOPDT);
           		 	
					System.out.println("push message sent. '" + currentTime + "'");
					System.out.println("push message sent. stock code=" + testStockCodes[jj] + ", price=" + price);
					
           		try {
					Thread.sleep(2000);										//종목코드와 OPDT를 전송하고, 2초 Sleep
					
				} catch (InterruptedException e) {
					// An interrupt ends main at once and skips the close call below.
					return;
				}
			}
			} catch (IOException e) {
				// Because this try wraps the whole code loop, a send failure abandons the
				// remaining codes for this price and resumes with the next price.
				e.printStackTrace();    //에러시 처리          
				System.out.println("Exception e=" + e);
			} catch (XPushMessageException e) {
				e.printStackTrace();
			}
    		
		}
		
		try {
			pushMessageProvider.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
