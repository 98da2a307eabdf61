/*
 * Builds the Netty pipeline for each connection. initChannel runs for every accepted socket and
 * adds logging, an optional TLS handler, the HTTP codec and aggregator, chunked writing, the
 * preflight handlers and a new ServiceRouter. SockJsServer copies its settings in before the bind,
 * and each initChannel call reads them back through the getters, so every router gets the shared
 * SessionManager along with the domain, timeout and port from that open. When HTTPS is on,
 * getServerSSLContext loads the JKS key store from certPath, and DHE suites are removed from the
 * resulting engine before it joins the pipeline.
 */
package com.talrifen.xpush.sockjs;

import com.talrifen.xpush.sockjs.handler.PreflightHandler;
import com.talrifen.xpush.sockjs.handler.PreflightHandlerOutbound;
import com.talrifen.xpush.sockjs.handler.ServiceRouter;
import com.talrifen.xpush.sockjs.session.SessionManager;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SockJsServerInitializer extends ChannelInitializer<SocketChannel>
{

	private static final Logger logger = LoggerFactory.getLogger(SockJsServerInitializer.class);
	/**
	 * The SessionManager handed in by SockJsServer; every ServiceRouter this initializer creates
	 * gets this same instance.
	 */
	private final SessionManager sessionMap;

	private String serviceDomain;
	private long timeout;
	private long port;

	SockJsServerInitializer(SessionManager sessionMap)
	{
		this.sessionMap = sessionMap;
	}

	@Override
	protected void initChannel(SocketChannel channel) throws Exception
	{
		logger.debug("initialize SockJS handlers:" + channel + ", Server setting isHTTPS:" + getIsHttps());

		ChannelPipeline pipeline = channel.pipeline();

		// Added first, so with TLS on it logs the raw encrypted bytes rather than plaintext.
		pipeline.addLast("loggingHandler", new LoggingHandler(LogLevel.TRACE)); // Server Network Layer Test Log : Human Readable
		if (getIsHttps())
		{
			// A new context, and with it a fresh read of the key store file, is built for every
			// accepted connection while HTTPS is on.
			SSLEngine sslEngine = this.getServerSSLContext(getCertPath(), getCertPassword()).createSSLEngine();
			String cipherSuites[] = sslEngine.getEnabledCipherSuites();

			// Forced removal of the DHE-based Cipher Suite List
			List<String> cipherSuitesList = new ArrayList<String>(Arrays.asList(cipherSuites));
			// Walks the original array while removing from the separate list, so the list is never
			// changed under its own iterator.
			for (String cs : cipherSuites)
			{
				// This is a substring match, so ECDHE suites are excluded from it and kept, for example
				// TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256.
				if (cs.contains("DHE") && !cs.contains("ECDHE"))
				{
					// TLS_DHE_RSA_WITH_AES_128_GCM_SHA256, for example, contains DHE but not
					// ECDHE, so it is dropped.
					cipherSuitesList.remove(cs);
				}
			}
 
			String[] cipherSuitesArr = new String[cipherSuitesList.size()];
			// toArray fills the presized array and returns it, and that array replaces the
			// original suite list.
			cipherSuites = cipherSuitesList.toArray(cipherSuitesArr);

			sslEngine.setEnabledCipherSuites(cipherSuites);
			// Server mode makes the engine wait for the client hello rather than start a handshake
			// itself.
			sslEngine.setUseClientMode(false);
			// Placed before the HTTP codecs so that they read and write plaintext.
			pipeline.addLast("ssl", new SslHandler(sslEngine));
		}

		pipeline.addLast("httpResponseEncoder", new HttpResponseEncoder()); // Http (Server To Client)
		pipeline.addLast("httpRequestDecoder", new HttpRequestDecoder()); 	// Http (Client To Server)
		// Aggregates HttpMessage and HttpContent parts into one full HTTP message (up to 1 MiB)
		pipeline.addLast("httpObjectAggregator", new HttpObjectAggregator(1048576));
		pipeline.addLast("chunkedWriteHandler",  new ChunkedWriteHandler());
		pipeline.addLast("preflightHandlerOutbound", new PreflightHandlerOutbound());
		pipeline.addLast("preflightHandler", new PreflightHandler());
		// Each connection gets its own router, configured from this initializer's fields; all
		// routers share the one SessionManager.
		ServiceRouter serviceRouter = new ServiceRouter();
		serviceRouter.setSessionManager(getSessionMap());
		serviceRouter.setServiceDomain(getServiceDomain());
		serviceRouter.setTimeout(getTimeout());
		serviceRouter.setPort(getPort());
		// Added without a name, so Netty generates one; being last, it sees the full requests
		// built by the aggregator.
		pipeline.addLast(serviceRouter);
	}
	
	public SessionManager getSessionMap() {
		return sessionMap;
	}

	public String getServiceDomain() {
		return serviceDomain;
	}

	public void setServiceDomain(String serviceDomain) {
		this.serviceDomain = serviceDomain;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getPort() {
		return port;
	}

	public void setPort(long port) {
		this.port = port;
	}
	
	// https/wss settings
	private boolean isHttps = false;
	/**
	 * With isHttps true, certPath and certPassword must be non-null, since getServerSSLContext
	 * turns a null value into an Error for every connection.
	 */
	private String certPath = null;
	private String certPassword = null;
	/**
	 * Http / https check flag set
	 * @param isHttps http / https check flag.
	 */
	public void setIsHttps(boolean isHttps) {
		this.isHttps = isHttps;
	}
	/**
	 * Http / https if condition Flag Return
	 * @return http / https if condition Flag Return
	 */
	public boolean getIsHttps() {
		return isHttps;
	}
	
	/**
	 * Cert Path
	 * @param certPath setting Cert Path
	 */
	public void setCertPath(String certPath) {
		this.certPath = certPath;
	}

	/**
	 * Get cert path
	 * @return get cert path
	 */
	public String getCertPath() {
		return certPath;
	}
	
	/**
	 * Set Cert Password
	 * @param certPassword Cert Password
	 */
	public void setCertPassword(String certPassword) {
		this.certPassword = certPassword;
	}

	/**
	 * Get the cert password
	 * @return get the cert password
	 */
	public String getCertPassword() {
		return certPassword;
	}
	
	/**
	 * Ssl Context Setting
	 * @param keyStoreFilePath Self certified PATH
	 * @param keyStoreFilePassword Self certified password
	 * @return server-side TLS context built from the JKS key store
	 */
	public SSLContext getServerSSLContext(String keyStoreFilePath, String keyStoreFilePassword) {

		// Falls back to SunX509 when the security property is unset.
		String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
		
		if(algorithm == null)
			algorithm = "SunX509";
		
		FileInputStream fis = null;
		KeyStore ks = null;
		SSLContext serverContext;

		try {
			fis = new FileInputStream( keyStoreFilePath );
			// Only a JKS key store is read; a file in any other format fails in load and ends in
			// one of the Errors below.
			ks = KeyStore.getInstance("JKS");
			// loading the KeyStore with our data
			ks.load(fis, keyStoreFilePassword.toCharArray());
			// initializing the KeyManagerFactory
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);        	
			// The same password unlocks both the store and the private key, so the key must be
			// protected with the store password.
			kmf.init(ks, keyStoreFilePassword.toCharArray());
			
			serverContext = SSLContext.getInstance("TLS");
			// Null trust managers and a null random source leave the provider defaults in place;
			// only the server key managers are supplied.
			serverContext.init(kmf.getKeyManagers(), null, null);
			
		} catch (KeyStoreException e) {
			logger.error("initialize SockJS handlers:KeyStoreException" + ":" + e);
			throw new Error("Failed to initialize the server-side SSLContext", e);
		} catch (NoSuchAlgorithmException e) {
			logger.error("initialize SockJS handlers:NoSuchAlgorithmException" + ":"  + e);
			throw new Error("Failed to initialize the server-side SSLContext", e);
		} catch (CertificateException e) {
			logger.error("initialize SockJS handlers:CertificateException" + ":"  + e);
			throw new Error("Failed to initialize the server-side SSLContext", e);
		} catch (FileNotFoundException e) {
			logger.error("initialize SockJS handlers:FileNotFoundException" + ":"  + e);
			throw new Error("Failed to initialize the server-side SSLContext", e);
		} catch (IOException e) {
			logger.error("initialize SockJS handlers:IOException" + ":"  + e);
			throw new Error("Failed to initialize the server-side SSLContext", e);
		} catch (UnrecoverableKeyException e) {
			logger.error("initialize SockJS handlers:UnrecoverableKeyException" + ":"  + e);
			throw new Error("Failed to initialize the server-side SSLContext", e);
		} catch (KeyManagementException e) {
			logger.error("initialize SockJS handlers:KeyManagementException" + ":"  + e);
			throw new Error("Failed to initialize the server-side SSLContext", e);
		} catch(Exception e) {
			logger.error("initialize SockJS Exception:" + e);
			throw new Error("Failed to initialize the server-side SSLContext", e);
		} finally {
			// Closes the stream whether loading succeeded or failed; a failed close is only
			// logged, so it cannot replace the result or the Error.
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.error("initialize SockJS File Close IOException." + e);
				}
			}
		}
		
		// Always assigned at this point, because every catch above throws.
		return serverContext;
	}
}
