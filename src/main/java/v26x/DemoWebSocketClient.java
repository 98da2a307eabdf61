/*
 * Starts a Netty client that opens a SockJS WebSocket to XPush, logs in with the given id and
 * password, and blocks until the connection closes. The target comes from the url system property,
 * or is built from the first argument. Four arguments give host, port, id and password, and six
 * also add a JKS keystore path and password that turn on TLS. Any other count prints the usage and
 * carries on with the defaults.
 */
package v26x;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.URI;

/***
 * SockJS WebSocket Demo 
 *
 */
public class DemoWebSocketClient {
    static final String URL = System.getProperty("url", "ws://203.0.113.10/XPUSH/111/" + System.currentTimeMillis() + "/websocket");
   
    
	public static void main(String[] args) throws Exception{
		int argLength = args.length;
		System.out.println("argument Count : " + argLength);
		int port = 10080;
	
		
		String UserID = "id";
		String PW = "pw";
		
		String SSL_path = null;
		String SSL_password = null;
		
		// The path includes the current time in milliseconds, so each run uses a new path segment.
		// A set url property takes precedence over args[0].
		String URL = System.getProperty("url",	"ws://127.0.0.1/XPUSH/111/" + System.currentTimeMillis() + "/websocket");
		 
		
		if(argLength == 4)
		{
			URL =  System.getProperty("url",						// IP
					"ws://"+args[0]+ "/XPUSH/111/" + System.currentTimeMillis() + "/websocket");
	        port = Integer.parseInt(args[1]);						// port
	        UserID = args[2];										// User ID
	        PW = args[3];											// Password
		}
		else if(argLength == 6)   // SSL 설정
		{
			
			URL =  System.getProperty("url",						// IP
					"ws://"+args[0]+ "/XPUSH/111/" + System.currentTimeMillis() + "/websocket");
			port = Integer.parseInt(args[1]);						// port
			UserID = args[2];										// User ID
			PW = args[3];											// Password
		
			SSL_path = args[4];										// SSL KeyStore Path
			SSL_password = args[5];									// SSL KeyStore Password
		}
		else
		{
			System.out.println("[ip] [port] [id] [pw]");
			System.out.println("[ip] [port] [id] [pw] [SSL Path] [SSL Password");
			
		}
		
        URI uri = new URI(URL);
        
        String scheme = uri.getScheme() == null? "ws" : uri.getScheme();
        final String host =uri.getHost() == null? "127.0.0.1" : uri.getHost();
        
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            Bootstrap b = new Bootstrap();
            
    		SockJsServerInitializer sockJsServerInitializer = null;		
            sockJsServerInitializer = new SockJsServerInitializer(uri,UserID,PW,SSL_path,SSL_password);
           
            b.group(group).channel(NioSocketChannel.class).handler(sockJsServerInitializer);
          
            // The connection goes to the URI's host but uses the port from the arguments, not any
            // port in the URL. The first sync blocks until connected, and the close future then
            // blocks until the channel closes.
            ChannelFuture f = b.connect(uri.getHost(),port).sync();
            f.channel().closeFuture().sync();
            
        } finally {
            group.shutdownGracefully();
        }
    }
}
