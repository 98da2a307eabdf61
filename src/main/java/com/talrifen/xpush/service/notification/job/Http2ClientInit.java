/*
 * Sets up the Netty client pipeline for one connection that sends a notification over HTTP/2: TLS
 * first, then a handler that turns outgoing HTTP requests into HTTP/2 frames and inbound frames
 * back into HTTP messages, then a response handler bound to the notification being sent. Each
 * constructor fills only one of the two notification fields, and initChannel picks the response
 * handler from whichever is non-null. The handler it creates is kept so callers can fetch it
 * through responseHandler() after the channel is initialized.
 */
package com.talrifen.xpush.service.notification.job;

import com.talrifen.xpush.service.notification.ApnsNotifierService;
import com.talrifen.xpush.service.notification.NotificationHistoryManager;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http2.DefaultHttp2Connection;
import io.netty.handler.codec.http2.DelegatingDecompressorFrameListener;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.HttpToHttp2ConnectionHandler;
import io.netty.handler.codec.http2.HttpToHttp2ConnectionHandlerBuilder;
import io.netty.handler.codec.http2.InboundHttp2ToHttpAdapterBuilder;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;

import org.slf4j.Logger;

class Http2ClientInit extends ChannelInitializer<SocketChannel> {

	SslContext sslctx;

	/**
	 * Passed as the adapter's maxContentLength, so an inbound message is capped only by the int
	 * range.
	 */
	int max_length = Integer.MAX_VALUE;

	private HttpToHttp2ConnectionHandler httpToHttp2ConnectionHandler;

	/**
	 * Stays null until initChannel runs, and stays null if both notification fields are null.
	 */
	private httpResponseHandler responseHandler;
	
	EventLoopGroup eventLoopGroup;
	
	Logger logger = null;
	
	String device = null;
	String bundleID = null;
	
	Notification notification = null;
	NotificationMultiAppWithProjectID notificationMultiAppWithProjectID = null;

	ApnsNotifierService apnsNotifierService = null;
	NotificationHistoryManager notificationHistoryManager = null;
	

	/**
	 * Single-notification form; bundleID stays null and is not passed to the response handler.
	 */
	public Http2ClientInit(SslContext sslctx, EventLoopGroup eventLoopGroup, String device, Logger logger, Notification notification, 
			ApnsNotifierService apnsNotifierService, NotificationHistoryManager notificationHistoryManager) {
		
		super();
		
		this.sslctx = sslctx;
		this.eventLoopGroup = eventLoopGroup;
		
		this.device = device;
		this.logger = logger;
		this.notification = notification;
		
		this.apnsNotifierService = apnsNotifierService;
		this.notificationHistoryManager = notificationHistoryManager;
	}
	
	/**
	 * Multi-app form; bundleID is passed to the response handler after it is built.
	 */
	public Http2ClientInit(SslContext sslctx, EventLoopGroup eventLoopGroup, String device, String bundleID, Logger logger, NotificationMultiAppWithProjectID notificationMultiAppWithProjectID, 
			ApnsNotifierService apnsNotifierService, NotificationHistoryManager notificationHistoryManager) {
		
		super();
		
		this.sslctx = sslctx;
		this.eventLoopGroup = eventLoopGroup;
		
		this.device = device;
		this.bundleID = bundleID;
		this.logger = logger;
		this.notificationMultiAppWithProjectID = notificationMultiAppWithProjectID;
		
		this.apnsNotifierService = apnsNotifierService;
		this.notificationHistoryManager = notificationHistoryManager;
	}

	@Override
	protected void initChannel(SocketChannel socketChannel) throws Exception { 
        
		// The false argument makes this a client-side connection, so locally opened streams use
		// odd stream ids.
		Http2Connection http2Connection = new DefaultHttp2Connection(false);
		// Inbound frames are decompressed, then the adapter builds HTTP messages from them;
		// propagateSettings(true) also forwards the peer's SETTINGS to the next handler.
		this.httpToHttp2ConnectionHandler = new HttpToHttp2ConnectionHandlerBuilder()
			.frameListener(new DelegatingDecompressorFrameListener(
                    http2Connection,
                    new InboundHttp2ToHttpAdapterBuilder(http2Connection)
                        .maxContentLength(max_length)
                        .propagateSettings(true)
                        .build()))
			.connection(http2Connection)
	        .build();

		if( this.notification != null ) {
			this.responseHandler = new httpResponseHandler(this.eventLoopGroup, this.device, this.logger, this.notification, this.apnsNotifierService, this.notificationHistoryManager);	
		}
		
		// Runs after the single-notification branch, so if both fields were set, this handler
		// would replace that one.
		if( this.notificationMultiAppWithProjectID != null ) {
			this.responseHandler = new httpResponseHandler(this.eventLoopGroup, this.device, this.logger, this.notificationMultiAppWithProjectID, this.apnsNotifierService, this.notificationHistoryManager);
			this.responseHandler.setBundleID(this.bundleID);
		}
		
		// Added first so every byte the HTTP/2 handler writes or reads passes through TLS.
		SslHandler sslHandler = this.sslctx.newHandler(socketChannel.alloc());
		ChannelPipeline pipeline = socketChannel.pipeline();
		pipeline.addLast(sslHandler);

		pipeline.addLast(httpToHttp2ConnectionHandler);

		// The responseHandler must always be the last handler in the pipeline
		pipeline.addLast(this.responseHandler);
	}
	

	
	/**
	 * Returns null before initChannel has run on a channel; if this initializer sets up more than
	 * one channel, it returns the handler built most recently.
	 */
	httpResponseHandler responseHandler() {
		return responseHandler;
	}

}
