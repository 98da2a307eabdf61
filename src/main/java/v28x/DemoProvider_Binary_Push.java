/*
 * Connects a binary push provider and streams test quotes for at least two and a half hours. For
 * each price from 10000 to 99900 in steps of 100, it walks five fixed stock codes. For each code
 * it sends a CPDT message carrying the price to that code's topic, and an OPDT message carrying
 * the current time to topic ALL. A failed connect ends the process before any send, while a failed
 * send only abandons the current price round.
 */
package v28x;

import com.talrifen.xpush.api.PushMessageBinaryProvider;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.service.provider.LoginFailException;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.provider.XPushMessageException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DemoProvider_Binary_Push {
	public static void main(String args[]) throws IOException{
		String  host = "localhost";
		int     port = 50002;
		String  projectid = "PRO#1";
		String  id = "demo";
		String  password = "changeit";
		int     version = 2;

		// Arguments are positional, so setting the id means also giving host, port and project; a
		// non-numeric port or version throws NumberFormatException out of main.
		if(args.length>0)	host = args[0];
		if(args.length>1)	port = Integer.parseInt(args[1]);
		if(args.length>2)	projectid = args[2];
		if(args.length>3)	id = args[3];
		if(args.length>4)	password = args[4];
		if(args.length>5)	version = Integer.parseInt(args[5]);
		
		System.out.println( "host="+host +", port="+port +", projectid="+projectid+ ", id="+id+", password=****" +", version=" + version );
		PushMessageBinaryProvider pushMessageBinaryProvider = new PushMessageBinaryProvider();
		
		try{
			pushMessageBinaryProvider.connect(host, port, id, password);
		} catch (UnknownHostException ue){
			ue.printStackTrace();
			// Exits with status 0 on any connect failure, so the loop below only runs on a
			// connected provider.
			System.exit(0);
		} catch (IOException ie){
			ie.printStackTrace();
			System.exit(0);
		} catch (LoginFailException le){
			le.printStackTrace();
			System.exit(0);
		} catch(ConnectionClosedException ce){
			ce.printStackTrace();
			System.exit(0);
		}
		
		String    test_stock_codes[] = {"1001", "1002", "1003", "1004", "1005"};
		
		// Runs 900 rounds: i = 10000, 10100, and so on up to 99900.
		for (int i=10000; i<100000; i+=100) {
			try{
				String topicId = null;
					
				PushMessage pushMessage = null;
				
				for(int x=0; x<test_stock_codes.length; x++)
				{
					// CPDT 타입 메시지 전송
					String stock_code = topicId = test_stock_codes[x];
					// In the first round every code gets price "10000", and the next round sends
					// "10100".
					String price = i+"";
					
					//공통영역 send
					{
						PushMessage pushMessageCPDT = new PushMessage();
						pushMessageCPDT.setProjectID(projectid);
						pushMessageCPDT.setCharsetName("utf-8");
						pushMessageCPDT.setTopicType("CPDT");
						pushMessageCPDT.setTopicId(topicId);	// stock code in the topicId
						pushMessageCPDT.addData(price);
						pushMessageBinaryProvider.sendPushMessage(pushMessageCPDT);
					}
					
					//OPDT 타입 메시지 전송
					{
						PushMessage pushMessageOPDT = new PushMessage();
						pushMessageOPDT.setCharsetName("utf-8");
						SimpleDateFormat formatter = new SimpleDateFormat ( "HH:mm:ss" );
						String current_time = "pushed current time  : " + formatter.format(new Date());
						pushMessageOPDT.setProjectID(projectid);
						pushMessageOPDT.setTopicType("OPDT");
						pushMessageOPDT.setTopicId("ALL");
						pushMessageOPDT.addData(current_time);
						pushMessageBinaryProvider.sendPushMessage(pushMessageOPDT);
						System.out.println("push message sent. \'" + current_time + "'");
					}	
					
					System.out.println("push message sent. stock code="+test_stock_codes[x]+", price="+price);
					try{
						// The 2000 ms pause per code makes each round of five codes take at least
						// 10 seconds; an interrupt returns from main and stops streaming.
						Thread.sleep(2000);
					} catch(InterruptedException ie){
						return;
					}
				}
			} catch(IOException e1){
				e1.printStackTrace();
				System.out.println("Exception e="+e1);
			} catch (XPushMessageException e1) {
				e1.printStackTrace();
			}
			
		}
	
	}	
}
