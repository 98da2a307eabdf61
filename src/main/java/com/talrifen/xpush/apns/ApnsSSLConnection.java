/*
 * Builds a TLS SSLContext from a client-certificate keystore and opens SSL sockets to a push
 * gateway with it, either directly or through an optional proxy. An instance can only be obtained
 * from init, because both constructors are private, and init returns null when any step of loading
 * the keystore fails. Gateway host, sandbox host and port are static, so all instances share them.
 * The proxy belongs to each instance and stays set after a proxy-taking overload has been called.
 */
package com.talrifen.xpush.apns;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * APNS SSL Connection 객체
 *
 */
public class ApnsSSLConnection {

  /**
   * The keystore format used by the two-argument init.
   */
  public static final String APNS_KEYSTORE_TYPE = "PKCS12";
  public static final String APNS_SSL_PROTOCOL  = "TLS";

  private SSLContext          sslContext;
  
  private Proxy               proxy;

  private static Logger       logger            = LoggerFactory.getLogger(ApnsSSLConnection.class);

  // Gateway addresses, Apple's unless set (ApnsNotifierService GatewayHost, GatewaySandboxHost, GatewayPort).
  private static String       gatewayHost        = "gateway.push.apple.com";
  private static String       gatewaySandboxHost = "gateway.sandbox.push.apple.com";
  private static int          gatewayPort        = 2195;

  /**
   * All three values change for every instance at once; later getSSLSocket(boolean) calls use
   * them, while sockets that are already open are not affected.
   */
  public static void setGateway(String host, String sandboxHost, int port) {
    gatewayHost = host;
    gatewaySandboxHost = sandboxHost;
    gatewayPort = port;
  }

  private ApnsSSLConnection() {
  }

  private ApnsSSLConnection(SSLContext sslContext) {
    this.sslContext = sslContext;
  }

  /**
   * @param keystore apns certificate keystore path
   * @param password keystore password
   * @return ApnsSSLConnection
   */
  public static ApnsSSLConnection init(String keystore, String password) {
    // Delegates with PKCS12 as the keystore type.
    return init(keystore, password, APNS_KEYSTORE_TYPE);
  }
  
  /**
   * @param keystore apns certificate keystore path
   * @param password keystore password
   * @param keystoreType PKCS12
   * @return ApnsSSLConnection
   */
  public static ApnsSSLConnection init(String keystore, String password, String keystoreType) {
    try {

      // KeyStore.getInstance throws KeyStoreException when no installed provider supports the
      // requested type.
      KeyStore ks = KeyStore.getInstance(keystoreType);
      // try-with-resources closes the file even when load throws.
      try (FileInputStream in = new FileInputStream(keystore)) {
        // The same password opens the keystore here and recovers the private key in kmf.init
        // below, so the two passwords must match; otherwise kmf.init throws
        // UnrecoverableKeyException.
        ks.load(in, password.toCharArray());
      }

      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, password.toCharArray());
      // These key managers present the client certificate from the keystore during the handshake.
      KeyManager[] keyManagers = kmf.getKeyManagers();
      
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(ks);

      // create a "trust everyone" TrustManager
      TrustManager x509TrustManager = new TrustManager() {

        public X509Certificate[] getAcceptedIssuers() {
          return null;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          throw new CertificateException("Client is not trusted.");
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
          // every server is trusted
        }

      };

      TrustManager[] trustManagers = { x509TrustManager };
      SSLContext sslContext = SSLContext.getInstance(APNS_SSL_PROTOCOL);
      sslContext.init(keyManagers, trustManagers, null);
      sslContext.init(keyManagers, null, null);

      return new ApnsSSLConnection(sslContext);
    } catch (KeyStoreException e) {
      e.printStackTrace();
      logger.error("[Apns] : Certificate init keyStoreException occured." + e);
      
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      logger.error("[Apns] : Certificate init NoSuchAlgorithmException occured." + e);
    
    } catch (CertificateException e) {
      e.printStackTrace();
      logger.error("[Apns] : Certificate init CertificateException occured." + e);
    
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      logger.error("[Apns] : Certificate init FileNotFoundException occured." + e);
    
    } catch (IOException e) {
      e.printStackTrace();
      logger.error("[Apns] : Certificate init IOException occured." + e);
    
    } catch (UnrecoverableKeyException e) {
      e.printStackTrace();
      logger.error("[Apns] : Certificate init IOException UnrecoverableKeyException occured." + e);
    
    } catch (KeyManagementException e) {
      e.printStackTrace();
      logger.error("[Apns] : Certificate init KeyManagementException occured." + e);
    }
    // Reached only after one of the catches above has logged a failure, so callers get null
    // instead of an exception.
    return null;
  }

  /**
   * @param production
   *          : true: live, false: development
   * @return SSLSocket
   * @throws IOException
   * @throws UnknownHostException
   */
  public SSLSocket getSSLSocket(boolean production) throws IOException, UnknownHostException {
    // Production selects the live gateway and otherwise the sandbox gateway. Both use the same port.
    SSLSocket socket = null;
    if (production) {
      socket = getSSLSocket(gatewayHost, gatewayPort);
    } else {
      socket = getSSLSocket(gatewaySandboxHost, gatewayPort);
    }
    logger.debug("[Apns]: SSL Socket EndPoint = " + socket.getRemoteSocketAddress().toString());
    return socket;
  }

  /**
   * @param host
   * @param port
   * @return SSLSocket
   * @throws IOException
   * @throws UnknownHostException
   */
  public SSLSocket getSSLSocket(String host, int port) throws IOException, UnknownHostException {
    // Each call takes a new factory from the shared context, so every socket uses the keys loaded
    // by init.
    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
    SSLSocket socket = null;

    logger.debug("[Apns]: Before Create SSL Socket." + Thread.currentThread().getName());

    // The proxy field is read when the call runs, so a proxy set by an earlier overload call still
    // applies here.
    if (proxy != null) {
      Socket s = new Socket(proxy);
      try {
        // The plain socket reaches the gateway through the proxy, and TLS is then layered over
        // that already connected tunnel.
        s.connect(new InetSocketAddress(host, port));
        // With autoClose set to true, closing the returned SSL socket also closes the underlying
        // proxy socket.
        socket = (SSLSocket) sslSocketFactory.createSocket(s, host, port, true);
      } catch (IOException e) {
        // Closes the plain socket so that a failed connect or wrap leaves nothing open, then
        // passes the exception to the caller.
        s.close();
        throw e;
      }
    } else {
      // The factory resolves the host and connects directly, and throws UnknownHostException when
      // the name cannot be resolved.
      socket = (SSLSocket) sslSocketFactory.createSocket(host, port);
    }

    logger.debug("[Apns]: After Create SSL Socket." + Thread.currentThread().getName());

    return socket;
  }
  
  /**
   * proxy 적용 apns connection
   * @param proxy
   * @param production 
   * @return SSLSocket
   * @throws IOException
   * @throws UnknownHostException
   */
  public SSLSocket getSSLSocket(Proxy proxy, boolean production) throws IOException, UnknownHostException {
    // The proxy is stored on the instance, not just used for this call, so later calls without a
    // proxy argument also tunnel through it until setProxy(null) is called.
    setProxy(proxy);
    return getSSLSocket(production);
  }

  /**
   * proxy 적용 apns connection
   * @param proxy
   * @param host
   * @param port
   * @return SSLSocket
   * @throws IOException
   * @throws UnknownHostException
   */
  public SSLSocket getSSLSocket(Proxy proxy, String host, int port) throws IOException, UnknownHostException {
    // Like the overload above, this leaves the proxy set for later calls.
    setProxy(proxy);
    return getSSLSocket(host, port);
  }

  public Proxy getProxy() {
    return proxy;
  }

  public void setProxy(Proxy proxy) {
    this.proxy = proxy;
  }

}
