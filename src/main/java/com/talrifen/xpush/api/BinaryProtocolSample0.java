package com.talrifen.xpush.api;

import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.service.provider.LoginFailException;
import com.talrifen.xpush.fw.service.provider.PushMessage;
import com.talrifen.xpush.message.Constants;

import java.io.IOException;
import java.net.UnknownHostException;

/* PushMessageBinaryProvider API 테스트 소스 
  
 아래의 PushMessageBinaryProvider API를 이용하여 XPUSH Server에 PushMessage를 전달합니다.
 실행방법
 1) 자바 명령어를 이용하여 Binary protocol을 이용하여 Server에 Push Message를 전송합니다. 
   java com.talrifen.xpush.api.BinaryProtocolSample0
 
 2) 실행 절차
   main -> for -> PushMessageBinaryProvider 객체생성 및 connect -> PushMessage 객체생성 및 Data 설정(RELI) 
    -> Push Message 전송 (sendPushMessage) 
    
 
 3) 정리
 TCP Client(pushMessageProvider)에서 Binary protocol를 이용하여 Message를 전송하는 방법
 PushMessageBinaryProvider 객체 생성 및 connect -> PushMessage 객체생성 및 Data 설정 -> sendPushMessage	
 -> 접속종료를 위한 close 메서드 호출.
 */

public class BinaryProtocolSample0 
{
    public static void main(String[] argv) throws UnknownHostException, IOException, LoginFailException, ConnectionClosedException, InterruptedException
    {
		// Each pass opens its own connection and closes it at the end, so raising the bound
		// repeats connect, send and close.
		for(int i=0; i<1; i++)
    	{	    	
	    	System.out.println("i : " + i);
	    	
	        PushMessageBinaryProvider pushMessageBinaryProvider = new PushMessageBinaryProvider();
	
	        // host, port, id and password from the arguments, when given
	        pushMessageBinaryProvider.connect(argv.length > 0 ? argv[0] : "localhost", argv.length > 1 ? Integer.parseInt(argv[1]) : 50002,
	                argv.length > 2 ? argv[2] : "demo-user", argv.length > 3 ? argv[3] : "YOUR_PASSWORD");
	        
	        
	        PushMessage pushMessage = new PushMessage();      
	           
	        pushMessage.resetData();
	        
	        pushMessage.setCharsetName("utf8");
			pushMessage.setProjectID("red");
	        pushMessage.setActionType(Constants.ACTION_RELI_STRING);
	        pushMessage.setAvailablePeriod(30);

	        pushMessage.setEmergencyMessage(true);

	        pushMessage.setTopicType("NOTI");
	        pushMessage.setTopicId("ALL");

	        // The two empty entries give setData below the indexes 0 and 1 to fill.
	        pushMessage.addData("");  
	        pushMessage.addData("");  

	        
	        System.out.println("check point 1");
	        String buff = "NOTI 가";
	        pushMessage.setData(0, buff);
	        
	        
	        // Charset and emergency flag are set again after slot 0 was filled; the message is
	        // sent with "UTF-8" and false, the last values set.
	        pushMessage.setCharsetName("UTF-8");
	        pushMessage.setEmergencyMessage(false);
	        buff = "코스모신소재는";
	        // The bytes are encoded with the same charset name the message now carries.
	        byte[] buffer = buff.getBytes("UTF-8");
	        pushMessage.setData(1, buffer);


	        int sendTotalCount = 1;
	        for(int x=0; x<1 ;x++) {
		        // Measures only the sendTotalCount sends, in milliseconds.
		        long startTime = System.currentTimeMillis();
		        for(int k=0; k<sendTotalCount; k++) {
		        	pushMessageBinaryProvider.sendPushMessage(pushMessage);	
		        }
		        long endTime = System.currentTimeMillis();
		        System.out.println("time : " + (endTime-startTime));
				Thread.sleep(1000);
	        }
	
	        
   	        pushMessageBinaryProvider.close();
    	}
    }
}
