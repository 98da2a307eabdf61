/*
 * Logs in once as a provider and then loops through price steps. Each step sends, for each of five
 * stock codes, a CPDT message carrying the price to that code's topic and an OPDT message carrying
 * the current time to topic ALL, and pauses two seconds after each pair. If the connection cannot
 * be opened, the process exits with status 0. A send failure prints and abandons the rest of that
 * price step, and the loop goes on with the next price. An interrupt during a pause ends main.
 */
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

public class DemoProvider_Push {

	/*
	 * main : Provider 전송을 테스트하기 위한 예제 (CPDT 시세, OPDT 현재시각 주기 전송)
	 */
	public static void main(String[] args) throws IOException {

		String host = "localhost";
		int port = 10082;
		String projectid = "PRO#1";
		String id = "demo_provider";
		String password = "xpush";
		int version = 2;

		if (args.length > 0) {
			host = args[0];
		}

		if (args.length > 1) {
			port = Integer.parseInt(args[1]);
		}

		if (args.length > 2) {
			projectid = args[2];
		}

		if (args.length > 3) {
			id = args[3];
		}

		if (args.length > 4) {
			password = args[4];
		}

		if (args.length > 5) {
			version = Integer.parseInt(args[5]);
		}

		// The password is masked with asterisks in this summary line.
		System.out.println("host=" + host + ", port=" + port + ", projectid=" + projectid + ", id=" + id + ", password=****" + ", version=" + version);

		// Push Manager for Connect to XPush Server
		PushMessageProvider pushMessageProvider = new PushMessageProvider();

		// Provider Login
		try {
			// Each connect failure prints its stack trace and calls System.exit(0), so the send
			// loop never starts without a connection, and the exit status is 0 even on failure.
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

		String[] testStockCodes = { "1001", "1002", "1003", "1004", "1005" };

		// i runs 10000, 10100, and so on up to 99900, which is 900 price steps; with five codes
		// per step that is 4500 CPDT/OPDT pairs.
		for (int i = 10000; i < 100000; i += 100) {
			// This try wraps the whole inner loop, so an exception on code 1003, for example,
			// skips 1004 and 1005 for this price and resumes with the next i.
			try {
				String topicId = null;
				PushMessage pushMessage = null;
				for (int j = 0; j < testStockCodes.length; j++) {
					topicId = testStockCodes[j];
					String stockCode = testStockCodes[j];
					// All five codes get the same price string within one step, for example
					// "10100" on the second step.
					String price = i + "";

					// CPDT
					PushMessage pushMessageCPDT = new PushMessage();
					pushMessageCPDT.setProjectID(projectid);
					pushMessageCPDT.setCharsetName("utf-8");

					pushMessageCPDT.setTopicType("CPDT");
					pushMessageCPDT.setTopicId(topicId);
					pushMessageCPDT.addData(price);

					pushMessageProvider.sendPushMessage(pushMessageCPDT);

					// OPDT
					PushMessage pushMessageOPDT = new PushMessage();
					pushMessageOPDT.setCharsetName("utf-8");
					SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
					// The time text is built just before the OPDT send, so each printed line shows
					// when that pair was sent.
					String currentTime = "pushed current time  : " + formatter.format(new Date());

					pushMessageOPDT.setProjectID(projectid);
					pushMessageOPDT.setTopicType("OPDT");
					pushMessageOPDT.setTopicId("ALL");
					pushMessageOPDT.addData(currentTime);

					pushMessageProvider.sendPushMessage(pushMessageOPDT);

					System.out.println("push message sent. '" + currentTime + "'");
					System.out.println("push message sent. stock code=" + testStockCodes[j] + ", price=" + price);

					try {
						// Two seconds per code makes each price step last at least 10 seconds, and
						// the full run at least 9000 seconds of sleeping.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						// An interrupt ends main directly, without going on to the next code or
						// price step.
						return;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// After the stack trace the exception is printed again as a single line, and the
				// loop continues with the next price step.
				System.out.println("Exception e=" + e);
			} catch (XPushMessageException e) {
				e.printStackTrace();
			}
		}
	}
}
