/*
 * Configures and starts a Netty server. Settings held in fields are copied into a fresh
 * SockJsServerInitializer on each open call, which then binds the address with a one-thread boss
 * group and a default worker group. Every open overload ends in one of the two SocketAddress
 * variants, which differ in socket options and in how failures are reported. With block set, open
 * waits until the server channel closes and then shuts both groups down; otherwise it returns
 * after the bind and close stops the groups. One SessionManager and its ConnectionListener serve
 * every connection.
 */
package com.talrifen.xpush.sockjs;

import com.talrifen.xpush.sockjs.session.ConnectionListener;
import com.talrifen.xpush.sockjs.session.SessionManager;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.Slf4JLoggerFactory;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SockJsServer {

	/**
	 * When true, open holds the calling thread until the server channel closes; when false, the
	 * default, open returns as soon as the bind completes.
	 */
	private boolean block;
	private String domain = "/";
	/**
	 * Copied into the initializer, and from there into each ServiceRouter, at open; later changes
	 * do not reach a server that is already open.
	 */
	private long timeout = 3000;
	/**
	 * Stored only; binding uses the host passed to open, not this field.
	 */
	private String host = "0.0.0.0";
	/**
	 * This field, not the bound address, is what reaches the initializer and each ServiceRouter,
	 * so it matches the real port only after setPort or an overload that calls it.
	 */
	private long port = 10080;
	
	/**
	 * Created once with the server and passed to every initializer, so the same manager instance
	 * is used again if this server is closed and reopened.
	 */
	private final SessionManager sessionManager = new SessionManager();
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	private ServerBootstrap bootstrap;
	private Logger logger = LoggerFactory.getLogger( getClass() );
	
	SockJsServer() {}
	
	public void open(int port) {
		setPort(port);
		open(port, domain);
	}

	public void open(int port, String domain) {
		open(new InetSocketAddress(port), domain);
	}
	
	public void open(String host, int port, String domain) {
		open(new InetSocketAddress(host, port), domain);
	}
	
	public void open(String host, int port, String domain, Logger l) {
		open(new InetSocketAddress(host, port), domain, l);
	}

	public void open(String host, int port) {
		setPort(port);
		setHost(host);
		open(host, port, domain);
	}
	
	public void open(String host, int port, Logger l) {
		setPort(port);
		setHost(host);
		open(host, port, domain, l);
	}

	public void open(SocketAddress address, String domain) {
		// The boss group accepts connections on a single thread; the worker group, at Netty's
		// default size, serves the accepted channels.
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();
		
		// Routes Netty's internal logging through SLF4J; this factory is JVM-wide and is set again
		// on every open.
		InternalLoggerFactory.setDefaultFactory(Slf4JLoggerFactory.INSTANCE);
		
		SockJsServerInitializer initializer = new SockJsServerInitializer( getSessionManager() );
		
		// self setting
		initializer.setServiceDomain(domain);
		initializer.setTimeout(timeout);
		
		// https/wss settings
		initializer.setPort(port);
		initializer.setIsHttps(isHttps);
		initializer.setCertPath(certPath);
		initializer.setCertPassword(certPassword);

		bootstrap = new ServerBootstrap();
		// ServerBootstrap keeps options by key, so of the two SO_RCVBUF values only the later one,
		// 43800, is applied; child options apply to each accepted connection.
		bootstrap.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.option(ChannelOption.SO_RCVBUF, 25188)
				.option(ChannelOption.SO_RCVBUF, 43800)
				.childOption(ChannelOption.TCP_NODELAY, true)
				.childOption(ChannelOption.SO_KEEPALIVE, false)
				.option(ChannelOption.SO_REUSEADDR, true)
				.option(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
				.childHandler(initializer); 

		try {
			// sync waits for the bind to finish and rethrows its failure, such as a port already
			// in use, into the catches below.
			ChannelFuture f = bootstrap.bind(address).sync(); 
			if(isBlock()) {
				f.channel().closeFuture().sync(); 

				// Reached only after the server channel closes, so in blocking mode the groups
				// stop without a separate close call.
				workerGroup.shutdownGracefully();
				bossGroup.shutdownGracefully();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag that the InterruptedException cleared, before the groups
			// are shut down.
			Thread.currentThread().interrupt();
			close();
		} catch (Exception e) {
			// Any other failure shuts down both groups and reaches the caller unchanged.
			close();
			throw e;
		}
	}
	
	/**
	 * Works like the two-argument variant, but sets no child options, logs through the class
	 * logger and wraps failures other than BindException in IllegalStateException.
	 */
	public void open(SocketAddress address, String domain, Logger l) {
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();
		
		InternalLoggerFactory.setDefaultFactory(Slf4JLoggerFactory.INSTANCE);
		
		SockJsServerInitializer initializer = new SockJsServerInitializer( getSessionManager() );
		
		// self setting
		initializer.setServiceDomain(domain);
		initializer.setTimeout(timeout);
		
		// https/wss settings
		initializer.setPort(port);
		initializer.setIsHttps(isHttps);
		initializer.setCertPath(certPath);
		initializer.setCertPassword(certPassword);

		bootstrap = new ServerBootstrap();
		bootstrap.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.option(ChannelOption.SO_RCVBUF, 25188)
				.option(ChannelOption.SO_RCVBUF, 43800)
				.option(ChannelOption.SO_REUSEADDR, true)
				.option(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
				.childHandler(initializer); 

		try {
			ChannelFuture f = bootstrap.bind(address).sync(); 
			if(isBlock()) {
				f.channel().closeFuture().sync(); 

				workerGroup.shutdownGracefully();
				bossGroup.shutdownGracefully();
			}
		} catch (InterruptedException e) {
			logger.error("SockJsServer.open() : " , e);
			Thread.currentThread().interrupt();
			close();
		} catch (Exception e) {
			// A port already in use ends the whole JVM with status -1. Other failures are logged,
			// shut both groups down and reach the caller.
			if(e instanceof BindException ) {
				logger.error("SockJsServer.open() : " , e);
				System.exit(-1);
			}
			logger.error("SockJsServer.open() : " , e);
			close();
			throw new IllegalStateException("SockJsServer.open() : " + e, e);
		}
	}
	
	/**
	 * True only when both groups exist and neither has begun shutting down; a failed open calls
	 * close, so this then returns false.
	 */
	public boolean isOpen() {
		if(workerGroup == null || bossGroup == null)
			return false;
		
		if(workerGroup.isShutdown() || workerGroup.isTerminated())
			return false;

		if(bossGroup.isShutdown() || bossGroup.isTerminated())
			return false;
		
		return true;
	}

	/**
	 * Requires a prior open, since both groups are created there; shutdown is graceful and this
	 * call does not wait for it to finish.
	 */
	public void close() {
		workerGroup.shutdownGracefully();
		bossGroup.shutdownGracefully();
	}

	public ConnectionListener getConnectionListener() {
		return getSessionManager().getConnectionListener();
	}

	/**
	 * Goes straight to the shared SessionManager rather than to the initializer, so it is not
	 * copied at open.
	 */
	public void setConnectionListener(ConnectionListener connectionListener) {
		getSessionManager().setConnectionListener(connectionListener);
	}
		
	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public boolean isBlock() {
		return block;
	}

	public void setBlock(boolean block) {
		this.block = block;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public long getPort() {
		return port;
	}

	public void setPort(long port) {
		this.port = port;
	}

	// https/wss settings
	private boolean isHttps = false;
	private String certPath = null;
	private String certPassword = null;
	
	public void setIsHttps(boolean isHttps) {
		this.isHttps = isHttps;
	}

	public boolean getIsHttps() {
		return isHttps;
	}
	public void setCertPath(String certPath) {
		this.certPath = certPath;
	}

	public String getCertPath() {
		return certPath;
	}
	public void setCertPassword(String certPassword) {
		this.certPassword = certPassword;
	}

	public String getCertPassword() {
		return certPassword;
	}
}
