/*
 * Builds each new client channel's pipeline: an optional TLS handler first, then the HTTP codec, a
 * message aggregator, a WebSocketClientHandler that carries the user id, password and project id,
 * and WebSocketTransportOut. Constructor arguments are kept in fields and read in initChannel,
 * which Netty calls once per channel. A separate helper can build a server-side TLS context from a
 * JKS keystore file.
 */
package v28x;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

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
import javax.net.ssl.SSLException;

class SockJsServerInitializer extends ChannelInitializer<SocketChannel> {
    URI uri = null;
    String UserID = "id";
    String PW = "pw";
    String ProjectID = null;
    String isSSL = null;
    String SSL_IP = null;
    String SSL_PORT = null;
    /**
     * This constructor sets only the URI and credentials; ProjectID and the SSL fields stay null.
     */
    SockJsServerInitializer(URI uri,String UserID,String PW){
        this.uri = uri;
        this.UserID = UserID;
        this.PW = PW;
    }
    SockJsServerInitializer(URI uri,String UserID,String PW,String ProjectID,String isSSL,String SSL_IP,String SSL_PORT){
        this.uri = uri;
        this.UserID = UserID;
        this.PW = PW;
        this.ProjectID = ProjectID;
        this.isSSL = isSSL;
        this.SSL_IP = SSL_IP;
        this.SSL_PORT = SSL_PORT;
    }
    @Override
    protected void initChannel(SocketChannel ch) {
        // Each channel gets its own handler and handshaker: WebSocket version 13, no subprotocol,
        // extensions not allowed, and empty extra headers.
        WebSocketClientHandler handler = new WebSocketClientHandler(
                WebSocketClientHandshakerFactory.newHandshaker(
                        uri, WebSocketVersion.V13, null, false, new DefaultHttpHeaders()),UserID,PW,ProjectID);
        ChannelPipeline p = ch.pipeline();
        // The match is exact and case-sensitive, so "true" or "TRUE" adds no TLS handler.
        if(this.isSSL.equals("True")){
            try {
                // Uses the default client trust settings, and a new SslContext is built for each
                // channel.
                SslContext sslCtx = SslContextBuilder.forClient().build();
                // Added first, so all HTTP and WebSocket bytes pass through TLS. If the builder
                // throws, the error is printed and the pipeline is built without TLS.
                p.addLast(sslCtx.newHandler(ch.alloc(), SSL_IP, Integer.parseInt(SSL_PORT)));
            } catch (SSLException e) {
                e.printStackTrace();
            }
        }
        // The aggregator joins an HTTP response of at most 8192 bytes before the handler sees it.
        // Because WebSocketTransportOut is last, writes made on the channel reach it before any
        // earlier handler.
        p.addLast(
                new HttpClientCodec(),
                new HttpObjectAggregator(8192),
                
                handler,
                new WebSocketTransportOut());
    }
    
    /**
     * Loads a JKS keystore from path, using the one password for both the store and its keys. The
     * key manager algorithm comes from the ssl.KeyManagerFactory.algorithm security property, or
     * SunX509 if that is unset. The method returns a TLS context with no trust managers and the
     * default random source. Each listed failure prints a label and the stack trace, then returns
     * null.
     */
    public SSLContext getServerSSLContext(String path,String password) {      
        String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
  
        if (algorithm == null) {
            algorithm = "SunX509";
        }
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            // try-with-resources closes the file even when load throws.
            try (FileInputStream in = new FileInputStream(path)) {
                ks.load(in,
                          password.toCharArray());
            }
            
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
            kmf.init(ks, password.toCharArray());
            
            SSLContext serverContext = SSLContext.getInstance("TLS");
            serverContext.init(kmf.getKeyManagers(), null, null);
            return serverContext;
           
        } catch (KeyStoreException e) {
            System.out.println("error : KeyStoreException");
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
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
        } catch (KeyManagementException e) {
            System.out.println("error : KeyManagementException");
            e.printStackTrace();
            return null;
        }
    }
}
