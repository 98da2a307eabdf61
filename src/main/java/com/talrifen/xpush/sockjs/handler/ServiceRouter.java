/*
 * Routes each aggregated HTTP request on a connection. It first checks the decoder result, then
 * strips the configured service-domain prefix and dispatches on the rest: greeting, /info JSON, or
 * a WebSocket upgrade for /{server}/{session}/websocket. On an upgrade the router replaces itself
 * with a WebSocketTransport bound to a new SockJsConnection. The transport registers the session
 * with the SessionManager only after the handshake completes. An optional per-connection deadline
 * closes channels that never reach the upgrade, and every plain response mirrors the request's
 * keep-alive.
 */
package com.talrifen.xpush.sockjs.handler;

import com.talrifen.xpush.sockjs.message.Frame;
import com.talrifen.xpush.sockjs.session.ConnectionListener;
import com.talrifen.xpush.sockjs.session.SessionManager;
import com.talrifen.xpush.sockjs.session.SockJsConnection;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes the HTTP requests of one connection under the service domain (for example /XPUSH):
 * greeting at the domain itself, /info, and the WebSocket transport
 * /{server}/{session}/websocket. A WebSocket request replaces this handler by the session's
 * transport. Other SockJS transports are not served (404).
 */
public class ServiceRouter extends SimpleChannelInboundHandler<FullHttpRequest> {

	private static final Logger logger = LoggerFactory.getLogger(ServiceRouter.class);
	/**
	 * Shared and used only by WebSocketTransport to decode incoming JSON arrays and strings.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Source of the entropy value in /info.
	 */
	private static final Random random = new Random();

	// SockJS default heartbeat delay
	private static final long HEARTBEAT_SECONDS = 25;

	private SessionManager sessionManager;
	/**
	 * The default "/" routes every path; a trailing slash in the domain is ignored when matching.
	 */
	private String serviceDomain = "/";
	private long timeout;
	/**
	 * Only the fallback port for webSocketLocation.
	 */
	private long port;

	/**
	 * Set in channelActive when a timeout is configured; canceled once an upgrade starts or the
	 * channel goes inactive.
	 */
	private ScheduledFuture<?> openDeadline;

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public void setServiceDomain(String serviceDomain) {
		this.serviceDomain = serviceDomain;
	}

	/**
	 * Milliseconds a connection may stay without opening a session before it is closed; 0 or
	 * less means no limit.
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Used for the WebSocket location when a request has no Host header.
	 */
	public void setPort(long port) {
		this.port = port;
	}

	@Override
	public void channelActive(final ChannelHandlerContext ctx) throws Exception {
		if (timeout > 0) {
			// Scheduled on the channel's own event loop, so it does not run concurrently with this
			// handler's callbacks.
			openDeadline = ctx.executor().schedule(new Runnable() {
				@Override
				public void run() {
					logger.debug("no SockJS session opened within " + timeout + " ms, closing " + ctx.channel());
					ctx.close();
				}
			}, timeout, TimeUnit.MILLISECONDS);
		}
		super.channelActive(ctx);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		cancelOpenDeadline();
		super.channelInactive(ctx);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
		// Requests the HTTP decoder could not parse get 400 before any routing.
		if (!request.decoderResult().isSuccess()) {
			sendResponse(ctx, request, HttpResponseStatus.BAD_REQUEST, "Bad request");
			return;
		}

		String path = new QueryStringDecoder(request.uri()).path();
		// For "/XPUSH/" the prefix is "/XPUSH", so "/XPUSH" and "/XPUSH/info" match but "/XPUSHX"
		// does not; for the default "/" the prefix is empty and every path matches.
		String prefix = serviceDomain.endsWith("/") ? serviceDomain.substring(0, serviceDomain.length() - 1) : serviceDomain;
		if (!path.equals(prefix) && !path.startsWith(prefix + "/")) {
			sendResponse(ctx, request, HttpResponseStatus.NOT_FOUND, "Not found");
			return;
		}
		// The rest keeps its leading slash: "/XPUSH/info" leaves "/info".
		String rest = path.substring(prefix.length());

		if (rest.isEmpty() || rest.equals("/")) {
			if (checkGet(ctx, request)) {
				sendResponse(ctx, request, HttpResponseStatus.OK, "Welcome to SockJS!\n");
			}
		} else if (rest.equals("/info")) {
			if (checkGet(ctx, request)) {
				sendInfo(ctx, request);
			}
		} else {
			// /{server}/{session}/{transport}; server and session ids are non-empty and have no dots
			String[] parts = rest.substring(1).split("/", -1);
			// The -1 limit keeps trailing empty parts, so "/a/b/websocket/" splits into four parts
			// and gets 404, as does "/a//websocket" with its empty session id.
			if (parts.length == 3 && isValidId(parts[0]) && isValidId(parts[1]) && parts[2].equals("websocket")) {
				if (checkGet(ctx, request)) {
					// The session id is the second part; the server id is only validated.
					openWebSocket(ctx, request, parts[1]);
				}
			} else {
				sendResponse(ctx, request, HttpResponseStatus.NOT_FOUND, "Not found");
			}
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// Any error in routing drops the whole connection.
		logger.warn("SockJS request failed on " + ctx.channel() + ": " + cause);
		ctx.close();
	}

	/**
	 * Returns false after it has already written a 405 with Allow: GET, so the caller must send
	 * nothing more.
	 */
	private boolean checkGet(ChannelHandlerContext ctx, FullHttpRequest request) {
		if (HttpMethod.GET.equals(request.method())) {
			return true;
		}
		FullHttpResponse response = newResponse(request, HttpResponseStatus.METHOD_NOT_ALLOWED, "");
		response.headers().set(HttpHeaderNames.ALLOW, "GET");
		writeResponse(ctx, request, response);
		return false;
	}

	private static boolean isValidId(String id) {
		return !id.isEmpty() && id.indexOf('.') < 0;
	}

	private void sendInfo(ChannelHandlerContext ctx, FullHttpRequest request) {
		String body = "{\"websocket\":true,\"origins\":[\"*:*\"],\"cookie_needed\":false,\"entropy\":"
				+ (random.nextInt() & 0xFFFFFFFFL) + "}";
		FullHttpResponse response = newResponse(request, HttpResponseStatus.OK, body);
		response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
		response.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-store, no-cache, must-revalidate, max-age=0");
		writeResponse(ctx, request, response);
	}

	private void sendResponse(ChannelHandlerContext ctx, FullHttpRequest request, HttpResponseStatus status, String body) {
		writeResponse(ctx, request, newResponse(request, status, body));
	}

	private static FullHttpResponse newResponse(FullHttpRequest request, HttpResponseStatus status, String body) {
		ByteBuf content = Unpooled.copiedBuffer(body, CharsetUtil.UTF_8);
		FullHttpResponse response = new DefaultFullHttpResponse(request.protocolVersion(), status, content);
		response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
		// Content-Length is the byte count of the UTF-8 body, not the string's length.
		HttpUtil.setContentLength(response, content.readableBytes());
		return response;
	}

	private static void writeResponse(ChannelHandlerContext ctx, FullHttpRequest request, FullHttpResponse response) {
		boolean keepAlive = HttpUtil.isKeepAlive(request);
		// The response mirrors the request's keep-alive, and a non-keep-alive connection is closed
		// once the write completes.
		HttpUtil.setKeepAlive(response, keepAlive);
		ChannelFuture future = ctx.writeAndFlush(response);
		if (!keepAlive) {
			future.addListener(ChannelFutureListener.CLOSE);
		}
	}

	/**
	 * Upgrades to WebSocket, then hands the channel to a WebSocketTransport for this session.
	 */
	private void openWebSocket(ChannelHandlerContext ctx, FullHttpRequest request, String sessionId) {
		String upgrade = request.headers().get(HttpHeaderNames.UPGRADE);
		if (upgrade == null || !upgrade.equalsIgnoreCase("websocket")) {
			sendResponse(ctx, request, HttpResponseStatus.BAD_REQUEST, "Can \"Upgrade\" only to \"WebSocket\".");
			return;
		}
		// The final true ignores case, and containsValue also finds the value inside a
		// comma-separated Connection list such as "keep-alive, Upgrade".
		if (!request.headers().containsValue(HttpHeaderNames.CONNECTION, HttpHeaderValues.UPGRADE, true)) {
			sendResponse(ctx, request, HttpResponseStatus.BAD_REQUEST, "\"Connection\" must be \"Upgrade\".");
			return;
		}

		// No subprotocols are offered; the final true allows WebSocket extensions.
		WebSocketServerHandshakerFactory factory = new WebSocketServerHandshakerFactory(webSocketLocation(ctx, request), null, true);
		WebSocketServerHandshaker handshaker = factory.newHandshaker(request);
		if (handshaker == null) {
			// Null means the client asked for a WebSocket version Netty does not support.
			WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
			return;
		}

		// Once the upgrade starts the open deadline no longer applies, even if the handshake later
		// fails.
		cancelOpenDeadline();
		final Channel channel = ctx.channel();
		final WebSocketTransport transport = new WebSocketTransport(
				new SockJsConnection(sessionId, channel), handshaker, sessionManager);
		// Replacing before the handshake lets frames decoded after the upgrade reach the
		// transport, whose handlerAdded captures the context open needs.
		ctx.pipeline().replace(this, "webSocketTransport", transport);

		// The request is still usable here because SimpleChannelInboundHandler releases it only
		// after channelRead0 returns.
		handshaker.handshake(channel, request).addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				if (future.isSuccess()) {
					// open runs only after the handshake response is written, so "o" never
					// precedes it.
					transport.open();
				} else {
					logger.warn("WebSocket handshake failed on " + channel + ": " + future.cause());
					channel.close();
				}
			}
		});
	}

	private String webSocketLocation(ChannelHandlerContext ctx, FullHttpRequest request) {
		// An SslHandler anywhere in the pipeline makes the location wss.
		String scheme = ctx.pipeline().get(SslHandler.class) != null ? "wss" : "ws";
		String host = request.headers().get(HttpHeaderNames.HOST);
		if (host == null) {
			host = "localhost:" + port;
		}
		return scheme + "://" + host + request.uri();
	}

	private void cancelOpenDeadline() {
		if (openDeadline != null) {
			// false lets a deadline that is already running finish instead of interrupting it.
			openDeadline.cancel(false);
			openDeadline = null;
		}
	}

	/**
	 * SockJS WebSocket transport of one session. Outbound Frame objects become text frames;
	 * inbound text frames are decoded into messages for the connection's data listener.
	 */
	private static final class WebSocketTransport extends ChannelDuplexHandler {

		private final SockJsConnection connection;
		private final WebSocketServerHandshaker handshaker;
		private final SessionManager sessionManager;
		/**
		 * Captured in handlerAdded because open is called from a handshake future listener that
		 * has no context of its own.
		 */
		private ChannelHandlerContext ctx;
		/**
		 * Set by open only after registration, so it stays null for a refused session.
		 */
		private ScheduledFuture<?> heartbeat;
		/**
		 * True from a successful register until channelInactive; it gates message delivery and
		 * makes unregister and dispatchClose happen once.
		 */
		private boolean registered;

		WebSocketTransport(SockJsConnection connection, WebSocketServerHandshaker handshaker, SessionManager sessionManager) {
			this.connection = connection;
			this.handshaker = handshaker;
			this.sessionManager = sessionManager;
		}

		@Override
		public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
			this.ctx = ctx;
		}

		/**
		 * Runs once the handshake response is sent: sends "o", tells the connection listener and
		 * starts heartbeats. A session id already in use gets c[2010,...] and is closed.
		 */
		void open() {
			final Channel channel = ctx.channel();
			// The peer may have gone while the handshake was being written; nothing is registered
			// then.
			if (!channel.isActive()) {
				return;
			}
			if (!sessionManager.register(connection)) {
				// Sent through the pipeline to write below, which recognises the close frame and
				// closes the channel after it.
				channel.writeAndFlush(Frame.closeFrame(2010, "Another connection still open"));
				return;
			}
			registered = true;
			channel.writeAndFlush(Frame.openFrame());

			ConnectionListener listener = sessionManager.getConnectionListener();
			if (listener != null) {
				listener.onConnection(connection);
			}

			// First heartbeat 25 s after open, then every 25 s until channelInactive cancels it;
			// each is a Frame, so write encodes it.
			heartbeat = ctx.executor().scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					channel.writeAndFlush(Frame.heartbeatFrame());
				}
			}, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			if (msg instanceof TextWebSocketFrame) {
				String text = ((TextWebSocketFrame) msg).text();
				// The text is copied out before the frame's buffer is released.
				ReferenceCountUtil.release(msg);
				receive(text);
			} else if (msg instanceof PingWebSocketFrame) {
				// The ping's buffer becomes the pong's payload, so the write takes over its
				// release.
				ctx.writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content()));
			} else if (msg instanceof CloseWebSocketFrame) {
				// Echoes the close frame, then closes the channel.
				handshaker.close(ctx, (CloseWebSocketFrame) msg);
			} else if (msg instanceof WebSocketFrame) {
				// Binary, pong and continuation frames carry nothing for SockJS.
				ReferenceCountUtil.release(msg);
			} else {
				ctx.fireChannelRead(msg);
			}
		}

		/**
		 * Accepts ["m1","m2"] and "m" as SockJS clients send them, and a["m1",...] as the sample
		 * clients send them; anything else is passed on as one raw message.
		 */
		private void receive(String text) {
			// Frames arriving before open registers the session, or after a refusal, are dropped.
			if (!registered) {
				return;
			}
			// Only the leading a is stripped: a["x"] becomes ["x"].
			String payload = text.startsWith("a[") ? text.substring(1) : text;
			// An empty frame yields no message.
			if (payload.isEmpty()) {
				return;
			}

			String[] messages;
			try {
				if (payload.charAt(0) == '[') {
					messages = mapper.readValue(payload, String[].class);
				} else if (payload.charAt(0) == '"') {
					messages = new String[] { mapper.readValue(payload, String.class) };
				} else {
					// ["hi","yo"] gives two messages, "hi" gives hi, and a bare hello is delivered
					// as hello.
					messages = new String[] { payload };
				}
			} catch (IOException e) {
				// Broken JSON ends the session, as in the SockJS protocol.
				logger.warn("broken SockJS message from " + connection.address() + ", closing: " + e.getMessage());
				ctx.close();
				return;
			}

			for (String message : messages) {
				// A JSON null inside the array is skipped.
				if (message == null) {
					continue;
				}
				try {
					// A listener failure is logged per message, so the rest of the frame's
					// messages are still delivered.
					connection.dispatchData(message);
				} catch (RuntimeException e) {
					logger.error("SockJS data listener failed for " + connection.address(), e);
				}
			}
		}

		@Override
		public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
			if (msg instanceof Frame) {
				ByteBuf text = Frame.encode((Frame) msg, false);
				// Encoded close frames start with 'c'; that first byte is how a close is
				// recognised here.
				boolean isClose = text.getByte(0) == 'c';
				// The caller's promise covers only the SockJS text frame; the WebSocket close that
				// may follow has its own future.
				ctx.write(new TextWebSocketFrame(text), promise);
				if (isClose) {
					// SockJS ends the connection after a close frame.
					ctx.writeAndFlush(new CloseWebSocketFrame()).addListener(ChannelFutureListener.CLOSE);
				}
			} else {
				// Anything that is not a Frame passes through unchanged.
				ctx.write(msg, promise);
			}
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			// Canceling first stops heartbeat writes together with the channel.
			if (heartbeat != null) {
				heartbeat.cancel(false);
			}
			if (registered) {
				// Clearing the flag first makes the cleanup run once even if this is reached
				// again.
				registered = false;
				sessionManager.unregister(connection);
				connection.dispatchClose();
			}
			ctx.fireChannelInactive();
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
			logger.warn("SockJS session " + connection.getSessionId() + " failed: " + cause);
			// channelInactive then does the session cleanup.
			ctx.close();
		}
	}
}
