package com.talrifen.xpush.sockjs.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;

/**
 * Adds the CORS origin headers to every HTTP response that does not have them yet, echoing the
 * Origin that PreflightHandler saw on the request.
 */
public class PreflightHandlerOutbound extends ChannelOutboundHandlerAdapter {

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		if (msg instanceof HttpResponse) {
			HttpHeaders headers = ((HttpResponse) msg).headers();
			if (!headers.contains(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN)) {
				String origin = ctx.channel().attr(PreflightHandler.ORIGIN).get();
				headers.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, origin == null ? "*" : origin);
				headers.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_CREDENTIALS, "true");
			}
		}
		ctx.write(msg, promise);
	}
}
