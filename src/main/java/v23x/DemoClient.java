/*
 * Connects to a push server, authenticates, registers one OPDT topic and five CPDT stock codes,
 * then hands the connection to background reader and keep-alive threads.
 */
package v23x;

import com.talrifen.xpush.message.XPMessageException;

import java.io.IOException;

public class DemoClient {

	public static void main(String[] args) throws IOException, InterruptedException, XPMessageException {
        String host = "localhost";
		int port = 10081;
		String id = "id";
		String password = "pw";
		
		// Arguments override the defaults by position (host, port, id, password); the port must
		// parse as an int or parseInt throws.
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
		
		XpushV23xClient xpushClient = new XpushV23xClient();
		xpushClient.connect(host, port);
		xpushClient.doAUTH(id, password);
		
		//xPush Server에 전달받기 위해 등록하는 토픽을 설정한다.
		String topicType = "OPDT";  //OPDT 또는 CPDT를 선택한다.
		String topicId = "ALL";     //Topic 종류(OPDT)나 종목코드(CPDT)
		xpushClient.doADDF(topicType, topicId);
        xpushClient.doADDF("CPDT", "1001");
        xpushClient.doADDF("CPDT", "1002");
        xpushClient.doADDF("CPDT", "1003");
        xpushClient.doADDF("CPDT", "1004");
        xpushClient.doADDF("CPDT", "1005");
        
        // main returns right after this call, but the two non-daemon threads it starts keep the
        // JVM running.
        xpushClient.doMessageRead();
	}

}
