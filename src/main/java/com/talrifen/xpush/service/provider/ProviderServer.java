/*
 * Binds a Netty NIO server socket; a ChannelHandler given through setServerInitializer before open
 * sets up each accepted connection. open creates a one-thread boss group and a default worker
 * group, applies the socket options and binds. With block set, it then waits until the server
 * socket closes and shuts both groups down. Otherwise it returns after the bind, and close must be
 * called later to release the groups.
 */
package com.talrifen.xpush.service.provider;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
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

public class ProviderServer {

	private boolean block = false;
	private String host = "0.0.0.0";
	private long port = 10082;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	private ServerBootstrap bootstrap;
	private ChannelHandler serverInitializer;

	public void open( String host, int port, int socketRCVBUF, int socketSNDBUF, Logger l ) {
		setLogger(l);
		setHost(host);
		setPort(port);
		SocketAddress address = new InetSocketAddress(host, port);
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();
		// Process-wide: routes Netty's own internal logging through SLF4J for every Netty
		// component, not just this server.
		InternalLoggerFactory.setDefaultFactory(Slf4JLoggerFactory.INSTANCE);
		// Reads the field that setServerInitializer sets, so that setter must run before open.
		ChannelHandler serverInitializer = getServerInitializer();
		l.debug("ProviderServer.open() : socket option SO_RCVBUF=" + socketRCVBUF + ", SO_SNDBUF=" + socketSNDBUF);
		bootstrap = new ServerBootstrap();
		bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).option(ChannelOption.SO_REUSEADDR, true)
			.option(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
			.childHandler(serverInitializer);
		// Buffer sizes apply only when both are positive: RCVBUF 65536 with SNDBUF -1 sets
		// neither. SO_RCVBUF goes on the listening socket, SO_SNDBUF on each accepted child.
		if( (socketRCVBUF > 0) && (socketSNDBUF > 0) ) {
			bootstrap.option(ChannelOption.SO_RCVBUF, socketRCVBUF);
			bootstrap.childOption(ChannelOption.SO_SNDBUF, socketSNDBUF);
		}
		
		try {
			// Start the server .
			ChannelFuture f = bootstrap.bind(address).sync();

			if (isBlock()) {
				// Wait until the server socket is closed .
				f.channel().closeFuture().sync();
				workerGroup.shutdownGracefully();
				bossGroup.shutdownGracefully();
			}
		} catch ( InterruptedException e1 ) {
			// The interrupt flag is restored and the groups are shut down, but open then returns
			// normally instead of throwing.
			Thread.currentThread().interrupt();
			close();
			l.error("ProviderServer.open() : ", e1);
		} catch ( Exception e ) {
			// A BindException exits the JVM with status -1; other exceptions are logged, shut the
			// groups down and reach the caller, since nothing listens.
			if(e instanceof BindException){
				l.error("ProviderServer.open() : ", e);
				System.exit(-1);
			}	
				l.error("ProviderServer.open() : ", e);
				close();
				throw new IllegalStateException("ProviderServer.open() : " + e, e);
		}
	
	}

	/**
	 * Needs open to have run first, since both groups are created there; the worker group's
	 * shutdown is not awaited.
	 */
	public void close() {
		workerGroup.shutdownGracefully();
		// waits for the boss loop to end, so the port is free when close returns
		bossGroup.shutdownGracefully().syncUninterruptibly();
	}

	public boolean isBlock() {
		return block;
	}

	public void setBlock( boolean block ) {
		this.block = block;
	}

	public String getHost() {
		return host;
	}

	public void setHost( String host ) {
		this.host = host;
	}

	public void setPort( long port ) {
		this.port = port;
	}

	public long getPort() {
		return this.port;
	}

	public void setLogger( Logger l ) {
		this.logger = l;
	}

	public ChannelHandler getServerInitializer() {
		return serverInitializer;
	}

	public void setServerInitializer( ChannelHandler serverInitializer ) {
		this.serverInitializer = serverInitializer;
	}
}
