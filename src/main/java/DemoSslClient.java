import com.talrifen.xpush.client.XPushClient;

import java.io.IOException;

/**
 * DemoSslClient객체
 * 테스트 클라이언트
 * -도메인 주소를 변경하고, 테스트 하시기 바랍니다.
 */
public class DemoSslClient {
	
	public static void main(String[] args) throws IOException {
		
		String host = "push-server.example";
    	int port = 10081;
    	
    	XPushClient client = null;
    	
    	// SSL encrypted transmission by using XPushClient
    	client = new XPushClient();
    	// to use SSL
    	client.useSsl(true);
    	System.out.println("Connect to :"+host+":"+port);
    	boolean isConnected = client.connect(host, port);
		System.out.println("isConnected :"+isConnected);
		client.login("id", "pw");
		client.subscribe("NOTI", "TOBE");
		client.requestMessage("id", "NOTI", "TOBE");
	}
}
