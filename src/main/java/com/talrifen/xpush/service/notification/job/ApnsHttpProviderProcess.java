/*
 * Sends one push notification to one device token over a TLS connection to an APNs host, and runs
 * on a worker thread as a Runnable. The notifier service first injects the connector, payload
 * data, services and logger through the setters. run then picks the single-app or multi-app path
 * from an ApnsNotifierService flag. That path loads a keystore into a KeyManagerFactory, builds a
 * Netty bootstrap, connects synchronously, converts the NotificationPayload into an APNs Payload
 * and writes a POST to /3/device/<token>. A thread counter on the shared service is raised and
 * lowered around each run, the elapsed time is reported, and excuteFailOver queues failed results
 * to the service's next queue.
 */
package com.talrifen.xpush.service.notification.job;

import com.talrifen.xpush.apns.http.ApnsHeader;
import com.talrifen.xpush.apns.type.Payload;
import com.talrifen.xpush.apns.type.StatusCode;
import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.notification.ApnsNotifierService;
import com.talrifen.xpush.service.notification.InfoApnsService;
import com.talrifen.xpush.service.notification.NotificationHistoryManager;
import com.talrifen.xpush.service.notification.connector.ApnsConnector;
import com.talrifen.xpush.service.notification.type.ApnsProvider;
import com.talrifen.xpush.service.notification.type.ApnsResult;
import com.talrifen.xpush.service.notification.type.ApnsResultSet;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationFailMessage;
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
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configured through the ApnsProvider setters before run executes; each run sends at most one
 * request, for the single device token held in the device field.
 */
public class ApnsHttpProviderProcess implements ApnsProvider, Runnable {

    // APNS HTTP
    private static String	APNS_HTTP_SCHEME		= "https://";
    private static String	APNS_PRE_PATH			= "/3/device/";
    
    /**
     * setLogger may replace this per-class logger, and setBootstrap passes whichever logger is
     * current into Http2ClientInit so the channel handler logs to the same place.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Supplies the keystore, password, badge and sound settings; in the multi-app path it is still
     * read for badge, sound and the logged production flag.
     */
    private ApnsConnector apnsConnector;
    
    /**
     * setPayloadData fills this field or the next one according to the runtime type, and the path
     * chosen in run must match, because getPayload is called on the chosen field without a null
     * check.
     */
    private Notification notification = null;
    private NotificationMultiAppWithProjectID notificationMultiAppWithProjectID = null;
	/**
	 * Device token: appended to the request path and used as the key for the unreceived-message
	 * badge lookup.
	 */
	private String device;
	/**
	 * Only passed to the multi-app Http2ClientInit and written into the multi-app trace log.
	 */
	private String bundle_id;
	private ApnsNotifierService apnsNotifierService;
	private NotificationHistoryManager notificationHistoryManager;
    private InfoApnsService infoApnsService;
    
    private int retries = 0;

    @Override
    public void run() {
    	// Called before the try, so the finally pairs one decrease with each increase that
    	// completed.
    	increaseThreadCount();
    	try {
    	 
    	// Timing covers keystore loading, the blocking connect and queuing the write; the write
    	// completes asynchronously, so the APNs reply is not included.
    	long startTime = System.currentTimeMillis();
    	 
    	// send
    	if(apnsConnector != null) {
        	// The path is chosen by the service flag, not by which payload field setPayloadData
        	// filled.
        	if(apnsNotifierService.getIsMultiAppWithProjectID()) {
    			sendToEachDeviceMultiAppWithProjectID();
        	} else {
    			sendToEachDevice();
        	}
    	}
    	 
    	long tookTime = (System.currentTimeMillis() - startTime);
    	// Recorded on every normal return, including when apnsConnector is null or a send method
    	// returned early after reporting a failure.
    	setMonitoringData(tookTime);
    	 
    	} finally {
    		decreaseThreadCount();
    	}
    }
    
    /**
     * Opens the keystore file named by the connector and initialises a KeyManagerFactory with it.
     * Each listed checked exception is logged and leaves the result null, which sendToEachDevice
     * treats as a failure. The stream is closed in finally in every case.
     */
    public KeyManagerFactory setKeyManagerFactory() {
    	 
        // The same password opens the store and recovers the private key, so the two must match.
        char[] password = apnsConnector.getPassword().toCharArray();
        KeyStore keyStore = null;
        KeyManagerFactory keyManagerFactory = null;
        InputStream inputStream = null;
        try {
        	// getKeystore is cast to String, so the connector must hold a file path there; a
        	// ClassCastException is not among the catches and propagates to run.
        	inputStream = new FileInputStream(new File((String)apnsConnector.getKeystore()));
            keyStore = KeyStore.getInstance(apnsConnector.getKeystoreType());
            keyStore.load(inputStream, password);
            // Uses the JVM's default key manager algorithm rather than one named in configuration.
            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);
        } catch (FileNotFoundException fnfe) {
            logger.error("[APNs] : Occured KeyManagerFactory FileNotFoundException. " + fnfe);
        } catch (KeyStoreException kse) {
            logger.error("[APNs] : Occured KeyManagerFactory KeyStoreException. " + kse);
        } catch (NoSuchAlgorithmException nsae) {
            logger.error("[APNs] : Occured KeyManagerFactory NoSuchAlgorithmException. " + nsae);
        } catch (CertificateException ce) {
            logger.error("[APNs] : Occured KeyManagerFactory CertificateException. " + ce);
        } catch (IOException ioe) {
            logger.error("[APNs] : Occured KeyManagerFactory IOException. " + ioe);
        } catch (UnrecoverableKeyException uke) {
            logger.error("[APNs] : Occured KeyManagerFactory UnrecoverableKeyException. " + uke);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                	logger.error("[APNs] : input stream close exception. " + ioe);
                }
            }
        }
    	 
    	return keyManagerFactory;
    }
    
    /**
     * Same steps as setKeyManagerFactory, but the path, type and password come from
     * infoApnsService. It is used only by the multi-app path and also returns null after logging a
     * failure.
     */
    public KeyManagerFactory setKeyManagerFactoryMultiAppWithProjectID() {

        char[] password = infoApnsService.getKeystorePassword().toCharArray();
        KeyStore keyStore = null;
        KeyManagerFactory keyManagerFactory = null;
        InputStream inputStream = null;
        try {
        	inputStream = new FileInputStream(new File(infoApnsService.getKeystorePath()));
            keyStore = KeyStore.getInstance(infoApnsService.getKeystoreType());
            keyStore.load(inputStream, password);
            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);
        } catch (FileNotFoundException fnfe) {
            logger.error("[APNs] : Occured KeyManagerFactory FileNotFoundException. " + fnfe);
        } catch (KeyStoreException kse) {
            logger.error("[APNs] : Occured KeyManagerFactory KeyStoreException. " + kse);
        } catch (NoSuchAlgorithmException nsae) {
            logger.error("[APNs] : Occured KeyManagerFactory NoSuchAlgorithmException. " + nsae);
        } catch (CertificateException ce) {
            logger.error("[APNs] : Occured KeyManagerFactory CertificateException. " + ce);
        } catch (IOException ioe) {
            logger.error("[APNs] : Occured KeyManagerFactory IOException. " + ioe);
        } catch (UnrecoverableKeyException uke) {
            logger.error("[APNs] : Occured KeyManagerFactory UnrecoverableKeyException. " + uke);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                	logger.error("[APNs] : input stream close exception. " + ioe);
                }
            }
        }
    	 
    	return keyManagerFactory;
	}
    
    /**
     * Builds an unconnected client bootstrap that presents the client certificate over TLS.
     * Returns null if the SSL context or handler cannot be built.
     */
    public Bootstrap setBootstrap(KeyManagerFactory keyManagerFactory, String device, Notification notification, ApnsNotifierService apnsNotifierService, NotificationHistoryManager notificationHistoryManager) {
    	EventLoopGroup eventLoopGroup = null;
    	Bootstrap bootstrap = null;

    	try {
    		// The client TLS context presents the certificate and key from the KeyManagerFactory
    		// during the handshake.
    		final SslContext sslContext = SslContextBuilder.forClient().keyManager(keyManagerFactory).build();
    		
    	    // Each bootstrap gets its own single-threaded event loop, so every send creates its
    	    // own loop thread.
    	    eventLoopGroup = new NioEventLoopGroup(1);
    	    
    	    bootstrap = new Bootstrap();
    	    // Hands the device, notification and services to the channel initializer, so the
    	    // pipeline it builds has the context of this one send.
    	    final Http2ClientInit http2ClientInit = new Http2ClientInit(sslContext, eventLoopGroup, device, logger, notification, apnsNotifierService, notificationHistoryManager);

    	    // A 5000 ms connect timeout: past it, the sync in sendToEachDevice throws and the
    	    // failure is reported.
    	    bootstrap.group(eventLoopGroup).channel(NioSocketChannel.class)
    	    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
    	    .handler(http2ClientInit);
    	} catch (SSLException e) {
    		logger.error("[APNs] : Occured SSLException. " + e);
    	} catch (Exception e) {
    		logger.error("[APNs] : Occured Exception. " + e);
    	}
    	
    	// When null is returned, bootstrap.connect in the caller throws a NullPointerException,
    	// which the generic catch there logs and reports as (0, 1).
    	return bootstrap;
    }
    
    /**
     * Multi-app overload with the same steps, except that the handler receives the multi-app
     * notification and the bundle_id field, which is not a parameter.
     */
    public Bootstrap setBootstrap(KeyManagerFactory keyManagerFactory, String device, NotificationMultiAppWithProjectID notificationMultiAppWithProjectID, ApnsNotifierService apnsNotifierService, NotificationHistoryManager notificationHistoryManager) {
    	EventLoopGroup eventLoopGroup = null;
    	Bootstrap bootstrap = null;

    	try {
    		final SslContext sslContext = SslContextBuilder.forClient().keyManager(keyManagerFactory).build();
    		
    	    eventLoopGroup = new NioEventLoopGroup(1);
    	    
    	    bootstrap = new Bootstrap();
    	    final Http2ClientInit http2ClientInit = new Http2ClientInit(sslContext, eventLoopGroup, device, bundle_id, logger, notificationMultiAppWithProjectID, apnsNotifierService, notificationHistoryManager);

    	    bootstrap.group(eventLoopGroup).channel(NioSocketChannel.class)
    	    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
    	    .handler(http2ClientInit);
    	} catch (SSLException e) {
    		logger.error("[APNs] : Occured SSLException. " + e);
    	} catch (Exception e) {
    		logger.error("[APNs] : Occured Exception. " + e);
    	}
    	
    	return bootstrap;
    }
    
    /**
     * Single-app send: key material, then bootstrap, host choice, blocking connect, payload build,
     * and finally an asynchronous write whose listener only logs.
     */
    public void sendToEachDevice() {
        final KeyManagerFactory keyManagerFactory = setKeyManagerFactory();
        if (keyManagerFactory == null) {
            // A failed keystore load reports (0, 1) and returns before any connection is
            // attempted.
            apnsNotifierService.setResultReport(0, 1);
            return;
        }
        Bootstrap bootstrap = setBootstrap(keyManagerFactory, device, notification, apnsNotifierService, notificationHistoryManager);
        int port = apnsNotifierService.getApnsPort();
        String host = "";
        // The production flag from apnsNotifierService picks the host; the port is the same for
        // both hosts.
        if (apnsNotifierService.getProduction()) {
    		host = apnsNotifierService.getApnsHost();
    	} else {
    		host = apnsNotifierService.getApnsDevelopmentHost();
    	}

    	Channel channel = null;
        ChannelFuture future = null;
        try {
            // sync blocks this worker thread until the connect succeeds, fails or hits the 5000 ms
            // timeout; a failed connect surfaces as an exception caught below.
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
        } finally {
        	// The connect outcome is logged even on failure; future stays null only when connect
        	// threw before returning a future, for example with a null bootstrap.
        	if(future != null) {
        		logger.debug("[APNs] : Connection to " + host + ": " + future.isSuccess());
        	}
        }
        
        // Http Header
        HttpHeaders httpHeaders = new DefaultHttpHeaders();
        // A random UUID is sent as the apns-id header and repeated in the trace log, so a log line
        // can be matched to the request.
        final String value_apns_id = UUID.randomUUID().toString();
        httpHeaders.add(ApnsHeader.APNS_ID, value_apns_id);
		
		// Payload
    	Payload payload = null;
    	final NotificationPayload notificationPayload = notification.getPayload();
    	
    	// Payload에 데이터 삽입(데이터 변환)
    	payload = convertToPayload(notificationPayload);
    	logger.debug(String.format("[Apns] : Convert to Payload With %s",apnsConnector.getBadge()?"Badge":"No Badge"));

		// Badge
		if(apnsConnector.getBadge()) {
			// Set after convertToPayload, so the unreceived-message count overrides any "badge"
			// user parameter. The connector's sound setting then likewise overrides any sound set
			// during conversion.
			int badge = notificationHistoryManager.findUnreceivedMessage(device);
			payload.setBadge(badge);
		}
		
		// Sound
      	payload.setSound(apnsConnector.getSound());
      	
    	// Effectively-final copy so the anonymous listener can capture it for logging.
    	final Payload finalPayload = payload;
    	logger.debug("[Apns]: Convert to Payload " + payload.toJsonString());
        // Add to the HTTP/2 post requests with a body
        final ChannelFuture channelFuture = channel.writeAndFlush(new DefaultFullHttpRequest(
            HttpVersion.HTTP_1_1, HttpMethod.POST, APNS_HTTP_SCHEME + host + APNS_PRE_PATH + device,
            Unpooled.copiedBuffer(payload.toJsonString().getBytes(StandardCharsets.UTF_8)), httpHeaders, new DefaultHttpHeaders()));
        // The POST carries the UTF-8 JSON body in a copied buffer, the apns-id header and empty
        // trailing headers. The method returns right after queuing the write and never reads the
        // APNs reply itself.
        channelFuture.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				// Success only means the write completed on the channel, not that APNs accepted
				// the notification.
				if(future.isSuccess()) {
					logger.trace("[APNs] Send" 
							+ " : HTTP2 Provider Send to Apns Server. "
							+ "\n\tProtocol\t: HTTP2"
							+ "\n\tDevice  \t: " + device
							+ "\n\tProduction\t: " + apnsConnector.getProduction()
							+ "\n\tapns-id \t: " + value_apns_id
							+ "\n\tPayload \t: " + finalPayload);
				} else {
					logger.trace("[APNs] send operation not complete." + "(" + future.cause().getMessage() + ")");
				}
			}
		});
    }
    
    /**
     * Multi-app send: the keystore and production flag come from infoApnsService and the payload
     * from notificationMultiAppWithProjectID. The host names, port, badge and sound settings still
     * come from apnsNotifierService and apnsConnector.
     */
    public void sendToEachDeviceMultiAppWithProjectID() {
        final KeyManagerFactory keyManagerFactory = setKeyManagerFactoryMultiAppWithProjectID();
        if (keyManagerFactory == null) {
            apnsNotifierService.setResultReport(0, 1);
            return;
        }
        Bootstrap bootstrap = setBootstrap(keyManagerFactory, device, notificationMultiAppWithProjectID, apnsNotifierService, notificationHistoryManager);
        
        int port = apnsNotifierService.getApnsPort();
        String host = "";
        // Only the choice between the two hosts depends on infoApnsService; the host names
        // themselves and the port come from apnsNotifierService.
        if (infoApnsService.getProduction()) {
    		host = apnsNotifierService.getApnsHost();
    	} else {
    		host = apnsNotifierService.getApnsDevelopmentHost();
    	}

        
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
        } finally {
        	if(future != null) {
        		logger.debug("[APNs] : Connection to " + host + ": " + future.isSuccess());
        	}
        }
        
        // Http Header
        HttpHeaders httpHeaders = new DefaultHttpHeaders();
        final String value_apns_id = UUID.randomUUID().toString();
        httpHeaders.add(ApnsHeader.APNS_ID, value_apns_id);
		
		// Payload
    	Payload payload = null;
    	final NotificationPayload notificationPayload = notificationMultiAppWithProjectID.getPayload();
    	
    	// Payload에 데이터 삽입(데이터 변환)
    	payload = convertToPayload(notificationPayload);
    	logger.debug(String.format("[Apns] : Convert to Payload With %s",apnsConnector.getBadge()?"Badge":"No Badge"));

		// Badge
		if(apnsConnector.getBadge()) {
			// Overrides any "badge" user parameter from convertToPayload, as in the single-app
			// path.
			int badge = notificationHistoryManager.findUnreceivedMessage(device);
			payload.setBadge(badge);
		}
		
		// Sound
      	payload.setSound(apnsConnector.getSound());
      	
    	final Payload finalPayload = payload;
    	logger.debug("[Apns]: Convert to Payload " + payload.toJsonString());
        // Add to the HTTP/2 post requests with a body
        final ChannelFuture channelFuture = channel.writeAndFlush(new DefaultFullHttpRequest(
            HttpVersion.HTTP_1_1, HttpMethod.POST, APNS_HTTP_SCHEME + host + APNS_PRE_PATH + device,
            Unpooled.copiedBuffer(payload.toJsonString().getBytes(StandardCharsets.UTF_8)), httpHeaders, new DefaultHttpHeaders()));
        channelFuture.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				if(future.isSuccess()) {
					// Adds the message id, topic and bundle id to the trace so multi-app sends can
					// be told apart.
					logger.trace("[APNs] Send" 
							+ " : HTTP2 Provider Send to Apns Server. "
							+ "messageId=["+notificationMultiAppWithProjectID.getMessageId() +"], "+ notificationMultiAppWithProjectID.getTopic()
							+ "\n\tProtocol\t: HTTP2"
							+ "\n\tDevice  \t: " + device
							+ "\n\tBundleID  \t: " + bundle_id
							+ "\n\tProduction\t: " + apnsConnector.getProduction()
							+ "\n\tapns-id\t: " + value_apns_id
							+ "\n\tPayload \t: " + finalPayload);
				} else {
					logger.trace("[APNs] send operation not complete." + "(" + future.cause().getMessage() + ")");
				}
			}
		});
    }

    
    /**
     * Maps the message to the alert and command, nParam, prefix and postfix to custom keys, then
     * walks the user parameters. Example: params [message=x, badge=3, foo=bar] skip "message", set
     * badge 3 and add custom foo=bar. getParams must not return null, or the loop throws.
     */
    public Payload convertToPayload(NotificationPayload notificationPayload) {
    	// Apple Server를 통해 전달되어 APNs를 통해 클라이언트로 전달될 데이터 삽입(데이터 변환)
    	Payload payload = new Payload();
    	payload.setAlert(notificationPayload.getMessage());
    	payload.addCustom("cmd", notificationPayload.getCommand());
    	payload.addCustom("nParam", notificationPayload.getNParam());
    	payload.addCustom("prefix", notificationPayload.getPrefix());
    	payload.addCustom("postfix", notificationPayload.getPostfix());
    	UserParam[] userParams = notificationPayload.getParams();
    	for(UserParam e : userParams) {

            final String key = e.getKey();
            final String value = e.getValue();
            
            // key="message" is not made up the payload
			if (!key.equals("message")) {
				if(key.equals("badge")) {
					// A non-numeric badge value throws NumberFormatException, which nothing here
					// catches; it leaves the send method, and run's finally still lowers the
					// thread count.
					payload.setBadge(Integer.parseInt(value));
				} else {
	            	payload.addCustom(key, value);
	            }
	            
				// Runs once for each parameter other than "message", so with no such parameter no
				// sound is set here; both send methods set the sound again afterwards anyway.
				payload.setSound(apnsConnector.getSound());
			}
    	}
    	
    	return payload;
    }
    
    /**
     * Builds a NotificationFailMessage from the notification's duplicate and every result whose
     * status is not NoErrorsEncountered. For example, three results with one success give a list
     * of two. The message is offered to the next queue only when it reports fail devices.
     */
    public void excuteFailOver(ApnsResultSet apnsResultSet, Notification notification) {

    	// Fail fail over 를 이용하기 위해 payload의 데이터 복제
    	Notification newNotification = notification.duplicate();
    	
    	// 이전 payload 데이터 이용
    	String messageID = newNotification.getMessageId();
    	Topic topic = newNotification.getTopic();
    	List<String> messageList = newNotification.getPayload().getMessageList();
    	
    	// Only non-success results are collected, so an all-success result set produces an empty
    	// list.
    	ArrayList<ApnsResult> apnsResultList = new ArrayList<ApnsResult>();
    	ApnsResult[] apnsResult = apnsResultSet.getAllApnsResult();
        for (ApnsResult e : apnsResult) {
        	if(e.getStatusCode() != StatusCode.NoErrorsEncountered) {
        		apnsResultList.add(e);
        	}
        }
        
    	NotificationFailMessage notifiAllFailMessage = new NotificationFailMessage(messageList, messageID, topic, apnsResultList);
    	notifiAllFailMessage.setNotificationHistoryManager(notificationHistoryManager);
    	notifiAllFailMessage.setNextQueueService(apnsNotifierService.getNextQueueService());
    	// Always marked as not multi-project, whichever notification type was used for sending.
    	notifiAllFailMessage.setMultiProject(false);
    	
    	// Queued only when getFailDeviceInfo is non-empty, so nothing is offered to the next queue
    	// when the fail message reports no devices.
    	if(notifiAllFailMessage.getFailDeviceInfo().size() > 0) {
    		logger.debug("[APNs] : FailOver Devices = " + notifiAllFailMessage.getAllUserToString());
    		apnsNotifierService.getNextQueueService().offer(notifiAllFailMessage);
    	}
    }
    

	@Override
	public void setConnector(Object connector) {
		// The cast throws ClassCastException for any object that is not an ApnsConnector.
		this.apnsConnector = (ApnsConnector)connector;
	}

	@Override
	public void setPayloadData(Object payloadData, String device, String[] devices, String bundle_id) {
		// The device and bundle id are stored whatever the payload type. The two instanceof checks
		// are independent, so a payload matching neither type leaves both notification fields as
		// they were.
		this.device = device;
		this.bundle_id = bundle_id;
		
		if(payloadData instanceof Notification) {
			this.notification = (Notification)payloadData;
		}
		if(payloadData instanceof NotificationMultiAppWithProjectID) {
			this.notificationMultiAppWithProjectID = (NotificationMultiAppWithProjectID)payloadData;
		}
	}

	@Override
	public void setResource(ApnsNotifierService apnsNotifierService, NotificationHistoryManager notificationHistoryManager, InfoApnsService infoApnsService) {
		this.apnsNotifierService = apnsNotifierService;
		this.notificationHistoryManager = notificationHistoryManager;
		this.infoApnsService = infoApnsService;
	}

	@Override
	public void setLogger(Logger logger) {
		// Replaces the default per-class logger; bootstraps built afterwards pass this logger to
		// the handler.
		this.logger = logger;
	}

	@Override
	public void setFeedbackService(Boolean abled) {
	}

	@Override
	public void setRetry(int retry) {
		// Stores the retry count given by the notifier.
		this.retries = retry;
	}
	
	public void increaseThreadCount() {
		// The counter is kept by the service under the reference returned by
		// getAtomApnsProviderRef.
		apnsNotifierService.increaseThreadCount(apnsNotifierService.getAtomApnsProviderRef());
	}
	
	public void decreaseThreadCount() {
		apnsNotifierService.decreaseThreadCount(apnsNotifierService.getAtomApnsProviderRef());
	}
	
	public void setMonitoringData(long tookTime) {
		// Reports the elapsed milliseconds measured in run under the same provider reference as
		// the thread counter.
		apnsNotifierService.setMonitoringData(apnsNotifierService.getAtomApnsProviderRef(), tookTime);
	}

	/**
	 * Overlaps with setResource; whichever setter runs last determines the instance used.
	 */
	public void setApnsNotifierService(ApnsNotifierService apnsNotifierService) {
		this.apnsNotifierService = apnsNotifierService;
	}
	public void setNotificationHistoryManager(NotificationHistoryManager notificationHistoryManager) {
		this.notificationHistoryManager = notificationHistoryManager;
	}
	
}
