/*
 * Starts a Netty client that opens a WebSocket connection and runs until the channel closes. With
 * exactly six arguments it builds the target URI, hands the URI, credentials, project id and SSL
 * settings to SockJsServerInitializer for the channel pipeline, connects, and then blocks on the
 * close future. Any other argument count prints usage lines.
 */
package v28x;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.URI;

/**
 * Project ID를 지정하여 WebSocket으로 X-PUSH 서버에 접속하는 데모 클라이언트.
 */

public class DemoWebSocketClientWithProjectID {
	
    static final String URL = System.getProperty("url", "ws://203.0.113.10/XPUSH/111/" + System.currentTimeMillis() + "/websocket");
	
    public static void main(String[] args) throws Exception {
    	int argLength = args.length;
    	
        System.out.println("argument Count : " + argLength);
        
        int port = 10080;
        String UserID = "id";
        String PW = "pw";
        String ProjectID = null;
        // A url system property overrides the default. Otherwise the path carries the current time
        // in milliseconds, so each run gets a different path.
        String URL = System.getProperty("url", "ws://127.0.0.1/XPUSH/111/" + System.currentTimeMillis() + "/websocket");
        String isSSL = "False";
        String SSL_IP = null;
        String SSL_PORT = null;
        
        // Only exactly six arguments start a connection; any other count falls through to the
        // usage text.
        if(argLength == 6) {
           // If the url system property is set, it wins over args[0] for the URI.
           URL = System.getProperty("url", "ws://"+args[0] +"/XPUSH/111/" + System.currentTimeMillis() + "/websocket");
           port = Integer.parseInt(args[1]); 
           UserID = args[2];
           PW = args[3];
           ProjectID = args[4];
           isSSL= args[5];
           // The IP and port strings are reused as the SSL peer host and port for the TLS handler.
           SSL_IP= args[0];
           SSL_PORT = args[1];
           URI uri = new URI(URL);
           
            String scheme = uri.getScheme() == null? "ws" : uri.getScheme();
            String host = uri.getHost() == null? "127.0.0.1" : uri.getHost();
            
            EventLoopGroup group = new NioEventLoopGroup();
            try {
                Bootstrap b = new Bootstrap();
                SockJsServerInitializer sockJsServerInitializer = null;
                System.out.println("UserID:"+UserID);
                System.out.println("PW:****");
                System.out.println("ProjectID:"+ProjectID);
                System.out.println("isSSL:"+isSSL);
                sockJsServerInitializer =  new SockJsServerInitializer(uri,UserID,PW,ProjectID,isSSL, SSL_IP, SSL_PORT); 
            	b.group(group)
                    .channel(NioSocketChannel.class)
                    .handler(sockJsServerInitializer);
	            // Connects to the URI's host but on the port from args[1], not on any port in the
	            // URI. The first sync blocks until connected, and the second blocks until the
	            // channel is closed.
	            ChannelFuture f = b.connect(uri.getHost(), port).sync();
	            f.channel().closeFuture().sync();
	        } finally {
	            // Releases the event loop threads after the channel closes or connect throws.
	            group.shutdownGracefully();
	        }
        }else {
        	System.out.println("[ip] [port] [id] [pw] [ProjectID] [SSL:True|False]");
        	System.out.println(" :: 203.0.113.10 10080 id pw PRO#11 False");
        	System.out.println(" :: 203.0.113.10 10080 id pw PRO#11 True");
        	System.out.println(" :: 203.0.113.20 10080 id pw PRO#11 True");
        }
    }
}
