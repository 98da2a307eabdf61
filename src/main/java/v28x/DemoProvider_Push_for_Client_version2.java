package v28x;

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
 * setUseProject(false)로 설정하여
 * Project ID 없이 메시지를 전송하는 Provider 예제.
 */
public class DemoProvider_Push_for_Client_version2 {

	/**
	 * Connects without a project, then pushes one price per stock code and a time notice to ALL
	 * every 2 seconds. Optional positional args are host, port, id and password; missing ones keep
	 * the defaults, and a non-numeric port throws before connecting.
	 */
	public static void main(String[] args) throws IOException{
		int port = 10082;
		String host = "localhost";
		String id = "demo_user";
		String password = "YOUR_PASSWORD";

		if (args.length > 0) host = args[0];
		if (args.length > 1) port = Integer.parseInt(args[1]);
		if (args.length > 2) id = args[2];
		if (args.length > 3) password = args[3];

		System.out.println("host=" + host + ", port=" + port + ", id=" + id + ", password=****");
		//IAgent Handler
		PushMessageProvider pushMessageProvider = new PushMessageProvider();
		//Agent Connect
		try {
			//Project를 사용하지 않는 모드로 접속한다.
			pushMessageProvider.setUseProject(false);
			pushMessageProvider.connect(host, port, id, password);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// Every connect failure ends the process with exit status 1.
			System.exit(1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (LoginFailException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (ConnectionClosedException e) {
			e.printStackTrace();
			System.exit(1);
		}

		//이 프로그램은 1001 ~ 1005의 종목가격을 순서대로 전송한다. 
		String[] testStockCodes = new String[]{"1001", "1002", "1003", "1004", "1005"};

		// i is both the counter and the price: 10000, 10100, ... 99900, so 900 rounds of 5 codes.
		// At 2 seconds per code that is about 9000 seconds.
		for (int i = 10000; i < 100000; i+=100) {
			//Push Message
			try {

				//종목정보를 전송한다.
				PushMessage pushMessage = null;
				String stockCode = null, price = null;

				for (int j = 0; j < testStockCodes.length; j ++) {

					stockCode = testStockCodes[j];
					// All five codes in a round get the same price, e.g. "10000" in the first
					// round.
					price = i + "";

					PushMessage pushMessageCPDT = new PushMessage();
					//Text로 메시지를 전송한다.
					pushMessageCPDT.setCharsetName("utf-8");
					//CPDT 계열의 Topic을 사용한다.
					pushMessageCPDT.setTopicType("CPDT");
					//수신자에만 메시지를 전송(Exact 조건)한다.
					pushMessageCPDT.setTopicId(stockCode);
					//종목의 현재 가격을 전송한다.
					pushMessageCPDT.addData(price);

					pushMessageProvider.sendPushMessage(pushMessageCPDT);

					PushMessage pushMessageOPDT = new PushMessage();
				 	// Text로 메시지를 전송한다.
	    			pushMessageOPDT.setCharsetName("utf-8");
	                final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
    				String currentTime = "pushed current time  : " + formatter.format(new Date());

	 				// OPDT 계열의 Topic을 사용한다.
	    			pushMessageOPDT.setTopicType("OPDT");

	    			// 접속한 ALL client에 전송한다. (wildcard 매칭 조건)
	    			pushMessageOPDT.setTopicId("ALL");

	    			// 메시지를 추가한다.(String message)
	    			pushMessageOPDT.addData(currentTime);   // message Body

	    			pushMessageProvider.sendPushMessage(pushMessageOPDT);

					System.out.println("push message sent. '" + currentTime + "'");
					System.out.println("push message sent. stock code=" + testStockCodes[j] + ", price=" + price);

					try {
						// An interrupt returns from main at once and skips the remaining codes and
						// rounds.
						Thread.sleep(2000);     // 2000 ms = 2초
					} catch(InterruptedException ex) {
						return;
					}

				}   // end of j loop

			}
			catch (IOException e) { e.printStackTrace(); System.out.println("Exception e=" + e); }
			catch (XPushMessageException e) {
				// Either catch drops the rest of this round's codes, and the loop goes on with the
				// next price.
				e.printStackTrace();
			}
		}	//end of i loop
	}	//end of main
}
