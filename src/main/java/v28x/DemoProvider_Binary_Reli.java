/*
 * Connects a binary push provider with the same positional arguments as the streaming demo, sends
 * one NOTI message to topic ALL holding a label and the current HH:mm:ss time, then prints the
 * server's reply body. A failed connect ends the process, while a failed send is printed and the
 * connection is still closed.
 */
package v28x;

import com.talrifen.xpush.api.PushMessageBinaryProvider;
import com.talrifen.xpush.api.PushResponse;
import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.service.provider.LoginFailException;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.fw.service.provider.XPushMessageException;
import com.talrifen.xpush.message.Constants;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DemoProvider_Binary_Reli {
	public static void main(String args[]) throws IOException{
		String  host = "localhost";
		int     port = 50002;
		String  projectid = "PRO#1";
		String  id = "demo";
		String  password = "changeit";
		int     version = 2;
		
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
			// Exits with status 0 on any connect failure, so the send below only runs on a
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
		
		try{
			//NOTI 타입 RELI 메시지 전송
			{
				PushMessage pushMessageNOTI = new PushMessage();
				pushMessageNOTI.setActionType(Constants.ACTION_RELI_STRING);
				pushMessageNOTI.setProjectID(projectid);
				pushMessageNOTI.setCharsetName("utf-8");
				pushMessageNOTI.setTopicType("NOTI");
				pushMessageNOTI.setTopicId("ALL");
				SimpleDateFormat formatter = new SimpleDateFormat ( "HH:mm:ss" );
				String current_time = formatter.format(new Date());

				// Data items are added in order, the label first and then the time, for example
				// "pushed current time" followed by "14:05:09".
				pushMessageNOTI.addData("pushed current time");
				pushMessageNOTI.addData(current_time);
				pushMessageNOTI.setAvailablePeriod(30);
				pushMessageNOTI.setEmergencyMessage(true);
				
				PushResponse response = pushMessageBinaryProvider.sendPushMessage(pushMessageNOTI);
				// The reply body is raw bytes decoded as UTF-8; an UnsupportedEncodingException
				// would be an IOException and land in the catch below.
				System.out.println(new String(response.getBody(), "utf-8"));
			}	

		} catch(IOException e1){
			e1.printStackTrace();
			System.out.println("Exception e="+e1);
		} catch (XPushMessageException e1) {
			e1.printStackTrace();
		} finally {
			// close runs whether or not the send succeeds.
			pushMessageBinaryProvider.close();
		}
	}	
}
