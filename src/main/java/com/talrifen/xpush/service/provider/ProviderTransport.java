package com.talrifen.xpush.service.provider;

import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.message.XPMessageFormatException;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty handler for the text protocol (v1) frames that ProviderDecoder cuts. The text protocol
 * service reads and answers only NIO channels (SocketPushMessageProviderService serves it through
 * its analyze), so a frame arriving here gets HEAD NG PROTOCOL_VERSION_ERROR in the text format,
 * and the connection is closed.
 */
class ProviderTransport extends SimpleChannelInboundHandler<Object> {
	private Logger logger = LoggerFactory.getLogger(getClass());

	SocketPushMessageProviderProtocolService socketPushMessageProviderProtocolService;

	public ProviderTransport(AbstractSocketPushMessageProtocolService publishProtocol) {
		socketPushMessageProviderProtocolService = (SocketPushMessageProviderProtocolService) publishProtocol;
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		logger.info("provider(" + ctx.channel().remoteAddress() + ") " + cause.toString());
		ctx.close();
	}

	@Override
	public void channelRead0(ChannelHandlerContext ctx, Object msg) throws XPMessageFormatException {
		logger.warn("provider(" + ctx.channel().remoteAddress() + ") : text protocol is not served over Netty");

		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.HEAD);
		XPMessageData data = new XPMessageData();
		data.addField(Constants.RESULT_NG_STRING);
		data.addField(Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING);
		data.compile();
		message.addData(data);

		ctx.writeAndFlush(Unpooled.wrappedBuffer(message.toByteBuffer())).addListener(ChannelFutureListener.CLOSE);
	}
}
