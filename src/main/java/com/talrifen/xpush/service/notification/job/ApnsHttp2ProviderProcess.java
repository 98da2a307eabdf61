/*
 * Sends one push notification to one APNs device as a Runnable job. Before run() is called, the
 * caller injects the connector, payload data and shared services through the ApnsProvider setters.
 * run() then takes the multi-app or single-app path, based on a flag on the notifier service. Each
 * path loads a client key from a keystore into a KeyManagerFactory, builds a Netty Bootstrap with
 * a TLS context and Http2ClientChannelInit, and connects synchronously. It then writes one POST
 * carrying the JSON built by convertToPayload. Keystore and connection failures are reported to
 * the shared ApnsNotifierService, which also receives the thread count and elapsed time of each
 * run.
 */
package com.talrifen.xpush.service.notification.job;

import com.talrifen.xpush.apns.http.ApnsHeader;
import com.talrifen.xpush.apns.type.Payload;
import com.talrifen.xpush.service.notification.ApnsNotifierService;
import com.talrifen.xpush.service.notification.InfoApnsService;
import com.talrifen.xpush.service.notification.NotificationHistoryManager;
import com.talrifen.xpush.service.notification.connector.ApnsConnector;
import com.talrifen.xpush.service.notification.type.ApnsProvider;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;
import com.talrifen.xpush.service.notification.type.NotificationPayload;
import com.talrifen.xpush.service.notification.type.UserParam;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * APNs HTTP/2 Send
 */
public class ApnsHttp2ProviderProcess implements ApnsProvider , Runnable{
	
	// for apns connector
	private ApnsConnector apnsConnector;
	
	// global notifier service
	private ApnsNotifierService  apnsNotifierService;	
	
	// notification history manager
	private NotificationHistoryManager notificationHistoryManager;
	
	/**
	 * Supplies the keystore path, type and password, the bundle URL name and the production flag
	 * for the multi-app path only; the single-app path reads these from apnsConnector and
	 * apnsNotifierService instead.
	 */
	private InfoApnsService infoApnsService;

	// log instance
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	// device id
	private String device;
	
	// Bundle Id
	private String bundle_id;
		
	// notification instance
	private Notification notification = null;
	
	// for MUlTI-App
	private NotificationMultiAppWithProjectID notificationMultiAppWithProjectID = null; 
		
	// retries
	private int retries = 0;
	
	// apns http protocol scheme type
	private static String APNS_HTTP_SCHEME = "https://";
	private static String APNS_PRE_PATH = "/3/device/";
	
	
	/**
	 * apnsNotifierService must already be set through setResource, because increaseThreadCount
	 * runs before the try block and dereferences it.
	 */
	public void run() {
		
		// increase thread count
		this.increaseThreadCount();
		
		// get start time
		long startTime = System.currentTimeMillis();
		// The finally block records the elapsed time and decrements the thread count even when a
		// send path throws, so each increment is matched by a decrement.
		try {
		
		// Without a connector nothing is sent, but the thread count and timing are still recorded.
		if(apnsConnector != null)
		{
			// This flag decides which field setPayloadData must have filled:
			// notificationMultiAppWithProjectID for the multi-app path, notification otherwise.
			if(apnsNotifierService.getIsMultiAppWithProjectID()){
				this.sendToEachDeviceMultiAppWithProjectID();
			}else{
				this.sendToEachDevice();
			};	
		}
		} finally {
		// get end time and set monitoring data
		long tookTime = (System.currentTimeMillis() - startTime);
		this.setMonitoringData(tookTime);
		
		// decrease thread count
		this.decreaseThreadCount();
		}
		
	}

	/**
	 * The increase, decrease and monitoring calls all pass getAtomApnsProviderRef(), so they
	 * update the same provider-level counters in the shared service.
	 */
	public void increaseThreadCount(){
		apnsNotifierService.increaseThreadCount(apnsNotifierService.getAtomApnsProviderRef());
	}
	
	public void decreaseThreadCount(){
		apnsNotifierService.decreaseThreadCount((apnsNotifierService.getAtomApnsProviderRef()));
	}
	
	public void setMonitoringData(final long tookTime){
		apnsNotifierService.setMonitoringData(apnsNotifierService.getAtomApnsProviderRef(), tookTime);
	}
	
	/**
	 * Reads keystore, topic and production settings from infoApnsService, and sends
	 * notificationMultiAppWithProjectID to this.device.
	 */
	public void sendToEachDeviceMultiAppWithProjectID(){
		// setting key manager factory
		KeyManagerFactory keyManagerFactory = this.setKeyManagerFactoryMultiAppWithProjectID();
		// A null factory means some keystore step failed and was already logged; the result is
		// reported with setResultReport(0, 1) and nothing is sent.
		if(keyManagerFactory == null){
			apnsNotifierService.setResultReport(0, 1);
			return;
		}
		
		// If building the SslContext fails, this returns null; the connect call below then throws
		// NullPointerException, which the generic catch turns into a reported result.
		Bootstrap bootstrap = setBootstrap(keyManagerFactory, device,
					notificationMultiAppWithProjectID, apnsNotifierService, notificationHistoryManager);
		
		// create connection for send to each device
		
		int port = apnsNotifierService.getApnsPort();	
		String host = apnsNotifierService.getApnsHost();
		
		// The production flag comes from infoApnsService here, not from apnsNotifierService as in
		// the single-app path.
		if (!infoApnsService.getProduction()) 
			host = apnsNotifierService.getApnsDevelopmentHost();
		
		Channel channel = null;
		ChannelFuture future = null;
		
	    try {
	        // sync() blocks until the connection attempt finishes and rethrows its failure,
	        // including the 5000 ms connect timeout set on the bootstrap, so a failed connect
	        // lands in a catch block.
	        future = bootstrap.connect(host, port).sync();
	        channel = future.channel();
	    } catch (InterruptedException e) {
	    	
	    	logger.error("[APNs] : Occured InterruptedException." + e);
			apnsNotifierService.setResultReport(0, 1);	
			
			return;
	    	
	    } catch (Exception e) {
	    	
	    	logger.error("[APNs] : Occured Exception." + e);
			apnsNotifierService.setResultReport(0, 1);	
			
			return;
	    	
	    }finally{
	    	
	    	// future is assigned only when sync() returns normally, so this debug line is written
	    	// only for a successful connect.
	    	if(future !=null)
	    		logger.debug("[APNs] : Connection to " + host +": "+ future.isSuccess());
	    	
	    }

		
		// Unlike the single-app path, these headers also carry apns-topic, set to the bundle URL
		// name.
		HttpHeaders httpHeaders = new DefaultHttpHeaders();

		// setting the UUID apns-id 
		String value_apns_id = UUID.randomUUID().toString();
		// A fresh random UUID per request; the same value is logged in the success listener, so a
		// log line can be matched to this request.
		httpHeaders.add(ApnsHeader.APNS_ID, value_apns_id);

		// APNS Multi application
		httpHeaders.add("apns-topic", infoApnsService.getCFBundleURLName()); 
		NotificationPayload notificationPayload = notificationMultiAppWithProjectID.getPayload();
		
		Payload payload = convertToPayload(notificationPayload);
		
		// add payload Badge Count
		logger.debug(String.format("[Apns] : Convert to Payload With %s", apnsConnector.getBadge() ? "Badge" : "No Badge"));
		
		// When the connector enables badges, the unreceived-message count for the device overrides
		// any badge taken from a "badge" user param in convertToPayload.
		if(apnsConnector.getBadge()){
			
			int badge = notificationHistoryManager.findUnreceivedMessage(device);
			payload.setBadge(badge);
			
		}
			
		// add payload Sound name
		payload.setSound(apnsConnector.getSound());
		
		logger.debug("[Apns]: Convert to Payload " + payload.toJsonString());	
		
		// writeAndFlush is asynchronous, so this method can return before the write completes; the
		// listener only logs at trace level and reports no result to the notifier service.
		ChannelFuture channelFuture = channel.writeAndFlush(new DefaultFullHttpRequest(
				HttpVersion.HTTP_1_1, HttpMethod.POST, APNS_HTTP_SCHEME + host + APNS_PRE_PATH + this.device,
				Unpooled.copiedBuffer(payload.toJsonString().getBytes(StandardCharsets.UTF_8)),
				httpHeaders, new DefaultHttpHeaders()));
		channelFuture.addListener(new ChannelFutureListener(){

			public void operationComplete(ChannelFuture future) throws Exception {
					
				if(future.isSuccess()){
					
					logger.trace("[APNs] Send : HTTP2 Provider Send to Apns Server. messageId=[" + notificationMultiAppWithProjectID.getMessageId() +"], " 
							+ notificationMultiAppWithProjectID.getTopic() 
							+ "\n\tProtocol\t: HTTP2"
							+ "\n\tDevice  \t: " + device
							+ "\n\tBundleID  \t: " + infoApnsService.getCFBundleURLName()
							+ "\n\tProduction\t: " + infoApnsService.getProduction()
							+ "\n\tapns-id \t: " + value_apns_id
							+ "\n\tPayload \t: " + payload);
					
				}else{
					
					logger.trace("[APNs] send operation not complete.("+ future.cause().getMessage() +")");
					
				}
				
			}
		});
		
	}
	
	/**
	 * Reads keystore settings and sound from apnsConnector and the production flag from
	 * apnsNotifierService, and sends notification to this.device.
	 */
	public void sendToEachDevice(){
		
		// setting key manager factory
		KeyManagerFactory keyManagerFactory = this.setKeyManagerFactory();
		if(keyManagerFactory == null){
			apnsNotifierService.setResultReport(0, 1);
			return;
		}
		
		Bootstrap bootstrap = setBootstrap(keyManagerFactory, device,
				notification, apnsNotifierService, notificationHistoryManager);
		
		// create connection for send to each device
		
		int port = apnsNotifierService.getApnsPort();
		// The production flag chooses between the live and the development host on the shared
		// service.
		String host = apnsNotifierService.getProduction() ? apnsNotifierService.getApnsHost() : apnsNotifierService.getApnsDevelopmentHost();
		
		Channel channel = null;
		ChannelFuture future = null;
		
	    try {
	        future = bootstrap.connect(host, port).sync();
	        channel = future.channel();
	    } catch (InterruptedException e) {
	    	
	    	logger.error("[APNs] : Occured InterruptedException." + e);
			apnsNotifierService.setResultReport(0, 1);	
			
			return;
	    	
	    } catch (Exception e) {
	    	
	    	logger.error("[APNs] : Occured Exception." + e);
			apnsNotifierService.setResultReport(0, 1);	
			
			return;
	    	
	    }finally{
	    	
	    	if(future !=null)
	    		logger.debug("[APNs] : Connection to " + host +": "+ future.isSuccess());
	    	
	    }

		HttpHeaders httpHeaders = new DefaultHttpHeaders();

		// setting the UUID apns-id 
		String value_apns_id = UUID.randomUUID().toString();
		httpHeaders.add(ApnsHeader.APNS_ID, value_apns_id);
		
		NotificationPayload notificationPayload = notification.getPayload();
		
		Payload payload = convertToPayload(notificationPayload);
		
		// add payload Badge Count
		logger.debug(String.format("[Apns] : Convert to Payload With %s", apnsConnector.getBadge() ? "Badge" : "No Badge"));
		
		if(apnsConnector.getBadge()){
			
			int badge = notificationHistoryManager.findUnreceivedMessage(device);
			payload.setBadge(badge);
		}
			
		// add payload Sound name
		payload.setSound(apnsConnector.getSound());
		
		logger.debug("[Apns]: Convert to Payload " + payload.toJsonString());	
		
		// The request body is the payload JSON encoded as UTF-8 and copied into a new Netty
		// buffer; the trailing empty headers are the trailing headers of the request.
		ChannelFuture channelFuture = channel.writeAndFlush(new DefaultFullHttpRequest(
				HttpVersion.HTTP_1_1, HttpMethod.POST, APNS_HTTP_SCHEME + host + APNS_PRE_PATH + this.device,
				Unpooled.copiedBuffer(payload.toJsonString().getBytes(StandardCharsets.UTF_8)),
				httpHeaders, new DefaultHttpHeaders()));
		channelFuture.addListener(new ChannelFutureListener(){

			public void operationComplete(ChannelFuture future) throws Exception {
					
				if(future.isSuccess()){
					
					logger.trace("[APNs] Send : HTTP2 Provider Send to Apns Server. \n\tProtocol\t: HTTP2"
										+ "\n\tDevice  \t: " + device
										+ "\n\tProduction\t: " + apnsConnector.getProduction()
										+ "\n\tapns-id \t: " + value_apns_id
										+ "\n\tPayload \t: " + payload);
					
				}else{
					
					logger.trace("[APNs] send operation not complete.("+ future.cause().getMessage() +")");
					
				}
				
			}
		});
	
	}
	
	/**
	 * SSL Context, EventLoopGroup, Bootstrap
	 * 
	 * @param keyManagerFactory {@link KeyManagerFactory}
	 * @param device 
	 * @param notificationMultiAppWithProjectID
	 * @return Bootstrap
	 */
	public Bootstrap setBootstrap(KeyManagerFactory keyManagerFactory, 
			String device, NotificationMultiAppWithProjectID notificationMultiAppWithProjectID, 
			ApnsNotifierService apnsNotifierService, NotificationHistoryManager notificationHistoryManager){
		
		// EventLoopGroup(worker thread)
	    EventLoopGroup workerGroup = null;
	    // bootstrap stays null if SslContextBuilder.build() throws, because the Bootstrap is
	    // created only after the TLS context succeeds.
	    Bootstrap bootstrap = null;
				
	    // setting connector
		try {
			SslContext clientContext = SslContextBuilder
					.forClient()
					.keyManager(keyManagerFactory).build();
			
			// Each call creates its own single-threaded event loop group, which is handed to
			// Http2ClientChannelInit together with the TLS context.
			workerGroup = new NioEventLoopGroup(1);
			bootstrap = new Bootstrap();
			
			// setting initialization netty channel 
			Http2ClientChannelInit http2ClientChannelInit = new Http2ClientChannelInit(
					clientContext, workerGroup, device, bundle_id, logger, notificationMultiAppWithProjectID, apnsNotifierService, notificationHistoryManager);
			
			// CONNECT_TIMEOUT_MILLIS of 5000 bounds how long the sync() connect in the send
			// methods can block.
			bootstrap.group(workerGroup)
           .channel(NioSocketChannel.class)
           .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
           .handler(http2ClientChannelInit);
			
		} catch (SSLException e) {
			
			logger.error("[APNs] : Occured SSLException. " + e);
			
		} catch (Exception e){
			
			logger.error("[APNs] : Occured Exception. " + e);
			
		}
		
		return bootstrap;
		
	}
	/**
	 * Same construction as the multi-app overload, but the channel initializer receives a
	 * Notification and no bundle_id.
	 */
	public Bootstrap setBootstrap(KeyManagerFactory keyManagerFactory, 
			String device, Notification notification, 
			ApnsNotifierService apnsNotifierService, NotificationHistoryManager notificationHistoryManager){
		
		// EventLoopGroup(worker thread)
	    EventLoopGroup workerGroup = null;
	    Bootstrap bootstrap = null;
				
	    // setting connector
		try {
			SslContext clientContext = SslContextBuilder
					.forClient()
					.keyManager(keyManagerFactory).build();
			
			workerGroup = new NioEventLoopGroup(1);
			bootstrap = new Bootstrap();
			
			// setting initialization netty channel 
			Http2ClientChannelInit http2ClientChannelInit = new Http2ClientChannelInit(
					clientContext, workerGroup, device, logger, notification, apnsNotifierService, notificationHistoryManager);
			
			bootstrap.group(workerGroup)
           .channel(NioSocketChannel.class)
           .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
           .handler(http2ClientChannelInit);
			
		} catch (SSLException e) {
			
			logger.error("[APNs] : Occured SSLException. " + e);
			
		} catch (Exception e){
			
			logger.error("[APNs] : Occured Exception. " + e);
			
		}
		
		return bootstrap;
		
	}
	
	/**
	 * Key Manager Factory from the multi-app keystore settings
	 * 
	 * @return {@link KeyManagerFactory}
	 */
	public KeyManagerFactory setKeyManagerFactoryMultiAppWithProjectID(){
			
		// setting the certificate password
		char[] keystorePassword = infoApnsService.getKeystorePassword().toCharArray();
		
	    KeyStore keyStore = null;
	    InputStream inputStream = null;
	    KeyManagerFactory keyManagerFactory = null;
	    
	    // connector setting key
	    try {
	    
	    	// The same password opens the keystore and recovers its private key in
	    	// keyManagerFactory.init, so both must match.
	    	inputStream = new FileInputStream(new File(infoApnsService.getKeystorePath()));	 
	        keyStore = KeyStore.getInstance(infoApnsService.getKeystoreType());
	        keyStore.load(inputStream, keystorePassword);
	        keyManagerFactory = KeyManagerFactory
	                .getInstance(KeyManagerFactory.getDefaultAlgorithm());
	        keyManagerFactory.init(keyStore, keystorePassword);

		} catch(FileNotFoundException e){
			
			logger.error("[APNs] : Occured KeyManagerFactory FileNotFoundException. " + e);
			
		} catch (KeyStoreException e) {
			
			logger.error("[APNs] : Occured KeyManagerFactory KeyStoreException. " + e);
			
		} catch (NoSuchAlgorithmException e) {
			
			logger.error("[APNs] : Occured KeyManagerFactory NoSuchAlgorithmException. " + e);
			
		} catch (CertificateException e) {
			
			logger.error("[APNs] : Occured KeyManagerFactory CertificateException. " + e);
			
		} catch (IOException e) {
			
			logger.error("[APNs] : Occured KeyManagerFactory IOException. " + e);
			
		} catch (UnrecoverableKeyException e) {
			
			logger.error("[APNs] : Occured KeyManagerFactory UnrecoverableKeyException. " + e);
			
		}finally {
	        if (inputStream != null) {
	            try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("[APNs] : input stream close exception. " + e);
				}
	        }
	        
	    }
		
		// Returns null when any keystore step fails. The caller then reports a failure and skips
		// the send.
		return keyManagerFactory;
		
	}
	
	/**
	 * Key Manager Factory
	 * 
	 * @return {@link KeyManagerFactory}
	 */
	public KeyManagerFactory setKeyManagerFactory(){
		
		// setting the certificate password
		char[] keystorePassword = apnsConnector.getPassword().toCharArray();
		
	    KeyStore keyStore = null;
	    InputStream inputStream = null;
	    KeyManagerFactory keyManagerFactory = null;
	    
	    // connector setting key
	    try {
	    
	    	// The connector's keystore value is cast to String and used as a file path.
	    	inputStream = new FileInputStream(new File((String) apnsConnector.getKeystore()));	 
	        keyStore = KeyStore.getInstance(apnsConnector.getKeystoreType());
	        keyStore.load(inputStream, keystorePassword);
	        keyManagerFactory = KeyManagerFactory
	                .getInstance(KeyManagerFactory.getDefaultAlgorithm());
	        keyManagerFactory.init(keyStore, keystorePassword);

		} catch(FileNotFoundException e){
			
			logger.error("[APNs] : Occured KeyManagerFactory FileNotFoundException. " + e);
			
		} catch (KeyStoreException e) {
			
			logger.error("[APNs] : Occured KeyManagerFactory KeyStoreException. " + e);
			
		} catch (NoSuchAlgorithmException e) {
			
			logger.error("[APNs] : Occured KeyManagerFactory NoSuchAlgorithmException. " + e);
			
		} catch (CertificateException e) {
			
			logger.error("[APNs] : Occured KeyManagerFactory CertificateException. " + e);
			
		} catch (IOException e) {
			
			logger.error("[APNs] : Occured KeyManagerFactory IOException. " + e);
			
		} catch (UnrecoverableKeyException e) {
			
			logger.error("[APNs] : Occured KeyManagerFactory UnrecoverableKeyException. " + e);
			
		}finally {
	        if (inputStream != null) {
	            try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("[APNs] : input stream close exception. " + e);
				}
	        }
	        
	    }
		
		// Returns null if any keystore step throws one of the caught exceptions; sendToEachDevice
		// treats null as a failure.
		return keyManagerFactory;
	}
	
	/**
	 * notification convert to payload
	 * 
	 * @param notificationPayload 
	 * @return {@link Payload}
	 */
	public Payload convertToPayload(NotificationPayload notificationPayload){
		
		// Example: message "hi" and params [message=x, badge=3, foo=bar] give alert "hi", custom
		// fields cmd, nParam, prefix and postfix, then badge 3 and custom foo=bar; the param named
		// message is skipped.
		Payload payload = new Payload();
		payload.setAlert(notificationPayload.getMessage());
		payload.addCustom("cmd", notificationPayload.getCommand());
		payload.addCustom("nParam", notificationPayload.getNParam());
		payload.addCustom("prefix", notificationPayload.getPrefix());
		payload.addCustom("postfix", notificationPayload.getPostfix());
		
		UserParam[] params = notificationPayload.getParams();
		// getParams() must return an array rather than null, since the for-each loop dereferences
		// it; an empty array leaves the payload with only the alert and the four custom fields.
		for (UserParam param : params) {
			String key = param.getKey();
			String value = param.getValue();
			
			// message key does not use
			if ( !key.equals("message")) {
				// A non-numeric badge value makes Integer.parseInt throw NumberFormatException out
				// of this method; inside the loop, the connector's sound is set once for each
				// param that is not "message".
				if (key.equals("badge")) {
					// badge を数字型にして入れる
					payload.setBadge(Integer.parseInt(value));	//APNS Library
				} else {
					payload.addCustom(key, value);	//APNS Library
				}

				// sound
				payload.setSound(apnsConnector.getSound());
			}
		}
		return payload;
	}


	@Override
	public void setConnector(Object connector) {
		// The cast throws ClassCastException if the object passed in is not an ApnsConnector.
		this.apnsConnector = (ApnsConnector) connector;
	}

	@Override
	public void setPayloadData(Object notification, String device, String[] devices, String bundle_id) {

		this.device = device;
		
		// set bundle_id
		this.bundle_id = bundle_id;
		
		// The notification is stored in whichever field matches its runtime type; if it matches
		// neither, both fields keep their previous values.
		if(notification instanceof Notification){
			this.notification = (Notification)notification;
		}
		
		if(notification instanceof NotificationMultiAppWithProjectID){
			this.notificationMultiAppWithProjectID = (NotificationMultiAppWithProjectID)notification;
		}
		
	}

	@Override
	public void setResource(ApnsNotifierService apnsNotifierService, NotificationHistoryManager notificationHistoryManager, InfoApnsService infoApnsService) {
		
		// Must be called before run(), because run() and both send paths use these services.
		this.apnsNotifierService = apnsNotifierService;
		this.notificationHistoryManager = notificationHistoryManager;
		this.infoApnsService = infoApnsService;
		
	}
	
	@Override
	public void setLogger(Logger logger) {
		// Replaces the class-level logger; setBootstrap passes this logger to
		// Http2ClientChannelInit, so it should be set before run().
		this.logger = logger;
	}

	@Override
	public void setFeedbackService(Boolean feedbackService) {
		// not used
	}

	@Override
	public void setRetry(int retries) {
		// Stored for the job; neither send path reads it.
		this.retries = retries;
	}
	
}
