/*
 * Builds the Netty pipeline for each accepted publisher connection: a debug logging handler first,
 * then TLS when certificate info is set, then a decoder and transport pair chosen by the runtime
 * type of the configured publish protocol. The setters must run before the server accepts
 * connections, because initChannel reads certificatesInfo and publishProtocol again for every new
 * channel.
 */
package com.talrifen.xpush.service.publish;

import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.service.certificate.CertificatesInfo;
import com.talrifen.xpush.ssl.SSLEngineFactory;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLEngine;

import jp.ossc.nimbus.core.ServiceManager;

public class RuntimeServerInitializer extends ChannelInitializer<SocketChannel> {
	ServiceManager serviceManager = null;
	MiPlatformPublisherReliabilityNettyProtocolService miPlatformPublisherReliabilityProtocolService = null;
	PublishProtocol publishProtocol = null;

	private CertificatesInfo certificatesInfo;

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline p = ch.pipeline();
		p.addLast("loggingHandler", new LoggingHandler("DEBUG"));
		
		if (certificatesInfo != null) {
			// A new SSLEngine is created per channel because an engine holds the handshake and
			// session state of one connection. The SSL handler goes ahead of the decoders so they
			// receive decrypted bytes.
			SSLEngine sslEngine = SSLEngineFactory.createSSLEngine(certificatesInfo);
			sslEngine.setEnabledProtocols(new String[] {"TLSv1.2"});
			p.addLast("ssl", new SslHandler(sslEngine));
		}
		// The two type checks are independent. A protocol matching neither gets no decoder or
		// transport, so its channel only logs (and decrypts) incoming bytes.
		if (publishProtocol instanceof MiPlatformPublisherReliabilityNettyProtocolService) {
			p.addLast(new XPushDecoder(publishProtocol));
			p.addLast(new RuntimeTransport(publishProtocol));
		}
		if (publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {
			p.addLast(new XPushDecoderWithProjectID(publishProtocol));
			p.addLast(new RuntimeTransportWithProjectID(publishProtocol));
		}
	}
	
	public CertificatesInfo getCertificatesInfo() {
		return certificatesInfo;
	}

	public void setCertificatesInfo(CertificatesInfo certificatesInfo) {
		this.certificatesInfo = certificatesInfo;
	}

	public void setPublishProtocol(PublishProtocol publishProtocol) {
        this.publishProtocol = publishProtocol;
    }

}
