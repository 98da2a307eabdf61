/*
 * Builds the client-side Netty pipeline for one HTTP/2 connection to APNs: TLS first, then a
 * handler that translates between HTTP/1-style messages and HTTP/2 frames, then an
 * Http2ResponseHandler. There are two constructors, one for a single-app Notification and one for
 * a multi-app notification with a bundle id. initChannel creates a new response handler for each
 * channel from whichever notification was given, and responseHandler() returns it.
 */
package com.talrifen.xpush.service.notification.job;

import com.talrifen.xpush.service.notification.ApnsNotifierService;
import com.talrifen.xpush.service.notification.NotificationHistoryManager;
import com.talrifen.xpush.service.notification.type.Notification;
import com.talrifen.xpush.service.notification.type.NotificationMultiAppWithProjectID;

import io.netty.channel.ChannelHandler;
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
import org.slf4j.LoggerFactory;

class Http2ClientChannelInit extends ChannelInitializer<SocketChannel> {
	SslContext sslctx;
	/**
	 * Inbound messages are aggregated with this as the content limit, which in effect is no limit.
	 */
	int max_length = Integer.MAX_VALUE;
	private HttpToHttp2ConnectionHandler httpToHttp2ConnectionHandler;
	private Http2ResponseHandler responseHandler;
	EventLoopGroup eventLoopGroup;

	private Logger logger = LoggerFactory.getLogger(getClass());

	String device = null;
	String bundleID = null;
	Notification notification = null;
	NotificationMultiAppWithProjectID notificationMultiAppWithProjectID = null;
	ApnsNotifierService apnsNotifierService = null;
	NotificationHistoryManager notificationHistoryManager = null;
	
	public Http2ClientChannelInit(SslContext sslCtx, EventLoopGroup eventLoopGroup, String device, Logger logger, 
			Notification notification, ApnsNotifierService apnsNotifierService, NotificationHistoryManager notificationHistoryManager
			) {
		this.sslctx = sslCtx;
		this.eventLoopGroup = eventLoopGroup;
		this.device = device;
		this.logger = logger;
		this.notification = notification;
		this.apnsNotifierService = apnsNotifierService;
		this.notificationHistoryManager = notificationHistoryManager;
	}
	
	public Http2ClientChannelInit(SslContext sslCtx, EventLoopGroup eventLoopGroup, String device, String bundleID, Logger logger,
			NotificationMultiAppWithProjectID notificationMultiAppWithProjectID, ApnsNotifierService apnsNotifierService, 
			NotificationHistoryManager notificationHistoryManager
			) {
		this.sslctx = sslCtx;
		this.eventLoopGroup = eventLoopGroup;
		this.device = device;
		this.bundleID = bundleID;
		this.logger = logger;
		this.notificationMultiAppWithProjectID = notificationMultiAppWithProjectID;
		this.apnsNotifierService = apnsNotifierService;
		this.notificationHistoryManager = notificationHistoryManager;
	}
	
	@Override
	protected void initChannel(SocketChannel ch) throws Exception {

		// false creates the client side of the HTTP/2 connection, which opens streams with odd
		// ids.
		Http2Connection connection = new DefaultHttp2Connection(false);
		// Inbound frames are decompressed if they are encoded and then joined into full HTTP
		// messages. propagateSettings(true) also passes the peer's SETTINGS frames up the
		// pipeline.
		this.httpToHttp2ConnectionHandler = new HttpToHttp2ConnectionHandlerBuilder()
				.frameListener(new DelegatingDecompressorFrameListener(connection,  
						new InboundHttp2ToHttpAdapterBuilder(connection).maxContentLength(max_length)
						.propagateSettings(true).build()))
				.connection(connection).build();
		// The two constructors fill only one notification field each, so exactly one of these
		// branches runs. The multi-app handler also receives the bundle id.
		if(notification != null){
			responseHandler = new Http2ResponseHandler(this.eventLoopGroup, this.device, this.logger, this.notification, this.apnsNotifierService, this.notificationHistoryManager);
		}
		if(notificationMultiAppWithProjectID != null){
			responseHandler = new Http2ResponseHandler(this.eventLoopGroup, this.device, this.logger, this.notificationMultiAppWithProjectID, this.apnsNotifierService, this.notificationHistoryManager);
			responseHandler.setBundleID(bundleID);
		}
		
		SslHandler sslHandler = sslctx.newHandler(ch.alloc());
		
		ChannelPipeline pipeline = ch.pipeline();
        // Order matters: TLS must come first so the HTTP/2 codec sees decrypted bytes, and the
        // response handler comes last so it receives the translated HTTP messages.
        pipeline.addLast(new ChannelHandler[]{sslHandler});
        pipeline.addLast(new ChannelHandler[]{this.httpToHttp2ConnectionHandler});
        pipeline.addLast(new ChannelHandler[]{responseHandler});

	}

	/**
	 * Returns the handler built by the most recent initChannel; it is null until a channel has
	 * been initialized.
	 */
	Http2ResponseHandler responseHandler() {
		return this.responseHandler;
	}
	
}
