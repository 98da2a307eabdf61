/*
 * Stand-in for Apple's APNs provider API over HTTP/2 (api.push.apple.com and
 * api.development.push.apple.com), which cannot be reached from here: a local server for the
 * push server's APNs HTTP/2 connectors. TLS with a client certificate (trusted when its key store
 * holds it), then HTTP/2 with prior knowledge (no ALPN). Each POST /3/device/<token> is answered
 * from the request: 200 with no body, or an error status with {"reason":...}: MethodNotAllowed,
 * BadPath, PayloadEmpty, PayloadTooLarge (over 4096 bytes), BadDeviceToken (not 64 hex digits),
 * Unregistered (a token given as unregistered, with its timestamp).
 *
 *   java -cp ... standin.apns.ApnsHttp2StandIn port keystore password [unregistered-token ...]
 */
package standin.apns;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http2.DefaultHttp2Connection;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.HttpConversionUtil;
import io.netty.handler.codec.http2.HttpToHttp2ConnectionHandlerBuilder;
import io.netty.handler.codec.http2.InboundHttp2ToHttpAdapterBuilder;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

public class ApnsHttp2StandIn {

	/** One request as received, with the status it was answered. */
	public static class Request {
		public final String token;
		public final Map<String, String> headers;
		public final String body;
		public final int status;

		Request(String token, Map<String, String> headers, String body, int status) {
			this.token = token;
			this.headers = headers;
			this.body = body;
			this.status = status;
		}
	}

	private final int port;
	private final String keyStore;
	private final char[] password;
	// token (lower case) -> when it was unregistered (ms)
	private final Map<String, Long> unregistered = new ConcurrentHashMap<String, Long>();
	private final List<Request> received = new CopyOnWriteArrayList<Request>();
	private EventLoopGroup group;
	private Channel channel;

	public ApnsHttp2StandIn(int port, String keyStore, String password, Collection<String> unregisteredTokens) {
		this.port = port;
		this.keyStore = keyStore;
		this.password = password.toCharArray();
		for (String token : unregisteredTokens) {
			unregistered.put(token.toLowerCase(), System.currentTimeMillis());
		}
	}

	public ApnsHttp2StandIn start() throws Exception {
		KeyStore ks = KeyStore.getInstance(new File(keyStore), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		final SslContext ssl = SslContextBuilder.forServer(kmf).trustManager(tmf).clientAuth(ClientAuth.REQUIRE).build();
		group = new NioEventLoopGroup(1);
		channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						Http2Connection connection = new DefaultHttp2Connection(true);
						ch.pipeline().addLast(ssl.newHandler(ch.alloc()),
								new HttpToHttp2ConnectionHandlerBuilder().connection(connection)
										.frameListener(new InboundHttp2ToHttpAdapterBuilder(connection).maxContentLength(1 << 20).build())
										.build(),
								new SimpleChannelInboundHandler<FullHttpRequest>() {
									@Override
									protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
										answer(ctx, request);
									}

									@Override
									public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
										ctx.close();
									}
								});
					}
				}).bind("127.0.0.1", port).sync().channel();
		return this;
	}

	private void answer(ChannelHandlerContext ctx, FullHttpRequest request) {
		String path = request.uri();
		String token = path.startsWith("/3/device/") ? path.substring("/3/device/".length()) : null;
		String body = request.content().toString(StandardCharsets.UTF_8);
		Map<String, String> headers = new HashMap<String, String>();
		for (Map.Entry<String, String> h : request.headers()) {
			headers.put(h.getKey().toLowerCase(), h.getValue());
		}
		// apns-id and apns-topic may also come as trailers
		for (Map.Entry<String, String> h : request.trailingHeaders()) {
			headers.put(h.getKey().toLowerCase(), h.getValue());
		}

		// Only the method, path, body and token decide the status. apns-topic, apns-priority and
		// the other headers are recorded but never checked, unlike Apple, which rejects an invalid
		// priority with BadPriority.
		HttpResponseStatus status = HttpResponseStatus.OK;
		String reason = null;
		Long timestamp = null;
		if (!HttpMethod.POST.equals(request.method())) {
			status = HttpResponseStatus.METHOD_NOT_ALLOWED;
			reason = "MethodNotAllowed";
		} else if (token == null) {
			status = HttpResponseStatus.NOT_FOUND;
			reason = "BadPath";
		} else if (body.isEmpty()) {
			status = HttpResponseStatus.BAD_REQUEST;
			reason = "PayloadEmpty";
		} else if (request.content().readableBytes() > 4096) {
			status = HttpResponseStatus.REQUEST_ENTITY_TOO_LARGE;
			reason = "PayloadTooLarge";
		} else if (!token.matches("[0-9a-fA-F]{64}")) {
			status = HttpResponseStatus.BAD_REQUEST;
			reason = "BadDeviceToken";
		} else if ((timestamp = unregistered.get(token.toLowerCase())) != null) {
			status = HttpResponseStatus.GONE;
			reason = "Unregistered";
		}
		received.add(new Request(token, headers, body, status.code()));
		System.out.println("[APNs HTTP/2 stand-in] POST " + path + " -> " + status.code() + (reason == null ? "" : " " + reason));

		String json = reason == null ? "" : "{\"reason\":\"" + reason + "\"" + (timestamp == null ? "" : ",\"timestamp\":" + timestamp) + "}";
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
				Unpooled.copiedBuffer(json, StandardCharsets.UTF_8));
		String streamId = HttpConversionUtil.ExtensionHeaderNames.STREAM_ID.text().toString();
		response.headers().set(streamId, request.headers().get(streamId));
		String apnsId = headers.get("apns-id");
		response.headers().set("apns-id", apnsId != null ? apnsId : UUID.randomUUID().toString());
		if (reason != null) {
			response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json");
		}
		response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
		ctx.writeAndFlush(response);
	}

	/** The requests so far, in arrival order. */
	public List<Request> received() {
		return received;
	}

	public void stop() {
		if (channel != null) {
			channel.close().syncUninterruptibly();
		}
		if (group != null) {
			group.shutdownGracefully().syncUninterruptibly();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("usage: port keystore password [unregistered-token ...]");
			return;
		}
		new ApnsHttp2StandIn(Integer.parseInt(args[0]), args[1], args[2], Arrays.asList(args).subList(3, args.length)).start();
		System.out.println("APNs HTTP/2 stand-in on 127.0.0.1:" + args[0]);
	}
}
