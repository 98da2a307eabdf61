/*
 * Inspects each HTTP request, storing the caller's origin on the channel before deciding whether
 * to answer. OPTIONS requests get an empty 204 with allowed methods, echoed request headers and
 * one year of caching, and go no further. Everything else is forwarded untouched.
 */
package com.talrifen.xpush.sockjs.handler;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.DateFormatter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.util.Date;

/**
 * Answers CORS preflight (OPTIONS) requests with 204 and remembers each request's Origin for
 * PreflightHandlerOutbound. Other messages pass on unchanged.
 */
public class PreflightHandler extends ChannelInboundHandlerAdapter {

	// Origin of the latest request on this channel; "*" when absent or "null".
	static final AttributeKey<String> ORIGIN = AttributeKey.valueOf(PreflightHandler.class, "origin");

	/**
	 * One year: 365 × 24 × 3600 = 31536000 seconds, used for Access-Control-Max-Age, Cache-Control
	 * and Expires alike.
	 */
	private static final long MAX_AGE_SECONDS = 31536000L;

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (msg instanceof HttpRequest) {
			HttpRequest request = (HttpRequest) msg;
			String origin = request.headers().get(HttpHeaderNames.ORIGIN);
			if (origin == null || origin.equals("null")) {
				origin = "*";
			}
			// Overwritten on every request, so a later response on a kept-alive channel echoes the
			// newest origin.
			ctx.channel().attr(ORIGIN).set(origin);

			if (HttpMethod.OPTIONS.equals(request.method())) {
				FullHttpResponse response = new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.NO_CONTENT);
				response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS, "OPTIONS, GET, POST");
				String requestHeaders = request.headers().get(HttpHeaderNames.ACCESS_CONTROL_REQUEST_HEADERS);
				// The requested headers are allowed back verbatim; when the request names none, no
				// Allow-Headers header is sent.
				if (requestHeaders != null) {
					response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS, requestHeaders);
				}
				response.headers().set(HttpHeaderNames.ACCESS_CONTROL_MAX_AGE, MAX_AGE_SECONDS);
				response.headers().set(HttpHeaderNames.CACHE_CONTROL, "public, max-age=" + MAX_AGE_SECONDS);
				// Expires is now plus one year in milliseconds, formatted as an HTTP date by
				// Netty's DateFormatter.
				response.headers().set(HttpHeaderNames.EXPIRES,
						DateFormatter.format(new Date(System.currentTimeMillis() + MAX_AGE_SECONDS * 1000L)));

				boolean keepAlive = HttpUtil.isKeepAlive(request);
				// The request stops here, so this handler releases it; keep-alive is read just
				// before the release.
				ReferenceCountUtil.release(msg);
				// The origin headers are added by PreflightHandlerOutbound on the way out.
				ChannelFuture future = ctx.writeAndFlush(response);
				if (!keepAlive) {
					future.addListener(ChannelFutureListener.CLOSE);
				}
				return;
			}
		}
		// Any message that is not an OPTIONS HttpRequest continues down the pipeline.
		ctx.fireChannelRead(msg);
	}
}
