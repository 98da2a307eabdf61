/*
 * Sets up the pipeline of each new client channel for a WebSocket connection to XPush. initChannel
 * adds an optional TLS handler built from a JKS keystore, then HTTP encoding and decoding,
 * aggregation into whole messages, the WebSocket handler carrying the login id and password, and
 * WebSocketTransportOut. The three-argument constructor leaves the keystore fields null, which
 * keeps TLS off.
 */
package v26x;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * 
 * XPush WebSocket Connect Client Class 
 * 
 *
 */
class SockJsServerInitializer extends ChannelInitializer<SocketChannel> {

	URI uri = null;
	String UserID = "id";
	String PW = "pw";
	String SSL_path = null;
	String SSL_password = null;
	
	SockJsServerInitializer(URI uri,String UserID,String PW){
		this.uri = uri;
		this.UserID = UserID;
		this.PW = PW;
	}
	
	SockJsServerInitializer(URI uri,String UserID,String PW,String SSL_path,String SSL_password){
		this.uri = uri;
		this.UserID = UserID;
		this.PW = PW;
		this.SSL_path = SSL_path;
		this.SSL_password = SSL_password;
	}
	
	@Override
	protected void initChannel(SocketChannel ch) {
		
		// The handshaker targets uri with WebSocket version 13, no subprotocol, extensions not
		// allowed and no extra headers. A new handler is created for each channel.
		WebSocketClientHandler handler = new WebSocketClientHandler(WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, null, false, new DefaultHttpHeaders()),UserID,PW);
		
		ChannelPipeline p = ch.pipeline();
		
		// TLS is on only when a keystore path was given. The SslHandler goes first so that inbound
		// bytes are decrypted before HTTP decoding.
		if(this.SSL_path != null)
		{
			 SSLEngine engine = getServerSSLContext(this.SSL_path,this.SSL_password).createSSLEngine();
			 // Client mode makes this side start the TLS handshake.
			 engine.setUseClientMode(true);  
			 p.addLast(new ChannelHandler[]{new SslHandler(engine)});
		}
		// The aggregator merges HTTP parts of up to 8192 content bytes into one message before the
		// handler sees it, as with the handshake response.
		p.addLast(new ChannelHandler[]{new HttpClientCodec()
				, new HttpObjectAggregator(8192)
				, handler
				, new WebSocketTransportOut()});
	
	}
	
	
	//SSL 소스
	public SSLContext getServerSSLContext(String path,String password)
	{
	    // The key manager algorithm is the security property's value, falling back to SunX509 when
	    // that property is unset.
	    String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
	    if (algorithm == null) {
	        algorithm = "SunX509";
	    }

	    SSLContext serverContext = null;
	    try {
	        KeyStore ks = KeyStore.getInstance("JKS");
	        //certificat KeyStore
	        try (FileInputStream in = new FileInputStream(path)) {
	            ks.load(in, password.toCharArray());
	        }

	        // KeyManager's decide which key material to use.
	        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
	        // The same password that opened the keystore is used here to recover its keys.
	        kmf.init(ks, password.toCharArray());

	        serverContext = SSLContext.getInstance("TLS");
	        // Null trust managers and a null random source make the context use the platform
	        // defaults for both.
	        serverContext.init(kmf.getKeyManagers(), null, null);
	       
	    }catch ( KeyStoreException e) {
	    	// Each listed failure prints its type and stack trace and returns null instead of a
	    	// context.
	    	System.out.println("error : KeyStoreException");
	    	e.printStackTrace();
	    	return null;
		}catch ( NoSuchAlgorithmException e) {
			System.out.println("error : NoSuchAlgorithmException");
	    	e.printStackTrace();
	    	return null;
		} catch (CertificateException e) {
			System.out.println("error : CertificateException");
	    	e.printStackTrace();
	    	return null;
		} catch (FileNotFoundException e) {
			System.out.println("error : FileNotFoundException");
	    	e.printStackTrace();
	    	return null;
		} catch (IOException e) {
			System.out.println("error : IOException");
	    	e.printStackTrace();
	    	return null;
		} catch (UnrecoverableKeyException e) {
			System.out.println("error : UnrecoverableKeyException");
	    	e.printStackTrace();
	    	return null;
		}  catch (KeyManagementException e) {
			System.out.println("error : KeyManagementException");
	    	e.printStackTrace();
	    	return null;
		}
	    

	     
	    return serverContext;
	}
	
}
