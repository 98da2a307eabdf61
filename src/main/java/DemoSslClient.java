import com.talrifen.xpush.client.XPushClient;

import java.io.IOException;

/**
 * DemoSslClient객체
 * 테스트 클라이언트
 * - Arguments: [host] [port] [id] [pw] (default localhost 10081 id pw).
 */
public class DemoSslClient {
	
	public static void main(String[] args) throws IOException {
		
		String host = args.length > 0 ? args[0] : "localhost";
    	int port = args.length > 1 ? Integer.parseInt(args[1]) : 10081;
    	String id = args.length > 2 ? args[2] : "id";
    	String pw = args.length > 3 ? args[3] : "pw";
    	
    	XPushClient client = null;
    	
    	// SSL encrypted transmission by using XPushClient
    	client = new XPushClient();
    	// to use SSL
    	client.useSsl(true);
    	System.out.println("Connect to :"+host+":"+port);
    	boolean isConnected = client.connect(host, port);
		System.out.println("isConnected :"+isConnected);
		client.login(id, pw);
		client.subscribe("NOTI", "TOBE");
		client.requestMessage(id, "NOTI", "TOBE");
	}
}
