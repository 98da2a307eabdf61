/*
 * Builds the pipeline for each accepted provider connection: a logging handler, then an SSL
 * handler when certificate info is set, then the decoder and handler pair that matches the
 * protocol service's type. Both fields are read per channel, so they must be set before the server
 * accepts connections.
 */
package com.talrifen.xpush.service.provider;

import com.talrifen.xpush.service.certificate.CertificatesInfo;
import com.talrifen.xpush.ssl.SSLEngineFactory;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProviderServerInitializer extends ChannelInitializer<SocketChannel> {
	
	private CertificatesInfo certificatesInfo;
	AbstractSocketPushMessageProtocolService providerProtocol;
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	protected void initChannel( SocketChannel ch ) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();
		// Added first, so when SSL is on it sees the encrypted bytes as they come from the socket.
		pipeline.addLast( "loggingHandler", new LoggingHandler("DEBUG") );

		if( certificatesInfo != null ){
			// A new engine per channel, since one SslHandler and its engine serve a single
			// connection.
			SSLEngine engine = SSLEngineFactory.createSSLEngine(certificatesInfo);
			pipeline.addLast("ssl", new SslHandler(engine));
		}
		
		// If providerProtocol matches none of the types, no decoder or handler is added.
		if( providerProtocol instanceof SocketPushMessageProviderProtocolService ){
			// The decoder comes before the transport so the transport handler receives the
			// decoder's output.
			pipeline.addLast( new ProviderDecoder(providerProtocol) );
			pipeline.addLast( new ProviderTransport(providerProtocol) );
		}
		if( providerProtocol instanceof SocketPushMessageProviderJsonProtocolService ){
			pipeline.addLast( new ProviderJsonDecoder(providerProtocol) );
			pipeline.addLast( new ProviderJsonTransport(providerProtocol) );
		}
		if( providerProtocol instanceof SocketPushMessageProviderBinaryProtocolService ){
			pipeline.addLast( new ProviderBinaryDecoder(providerProtocol) );
			pipeline.addLast( new ProviderBinaryTransport(providerProtocol) );
		}
	}

	public CertificatesInfo getCertificatesInfo() {
		return certificatesInfo;
	}

	public void setCertificatesInfo(CertificatesInfo certificatesInfo) {
		this.certificatesInfo = certificatesInfo;
	}
	public void setProviderProtocol(AbstractSocketPushMessageProtocolService providerProtocol) {
		this.providerProtocol = providerProtocol;
	}
}
