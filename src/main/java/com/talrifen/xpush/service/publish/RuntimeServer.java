/*
 * Wraps a Netty server bootstrap. open builds a one-thread boss group and a default worker group,
 * and installs serverInitializer as the handler for every accepted connection. It binds either all
 * interfaces or a given host. With block set, open waits until the server channel closes and then
 * shuts both groups down; otherwise it returns once bound and close must be called to stop.
 * serverInitializer must be set before open, and close only works after an open.
 */
package com.talrifen.xpush.service.publish;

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

public class RuntimeServer  {

	private boolean block = false;

	/**
	 * Defaults that open replaces with its arguments; open(int, Logger) leaves host unchanged.
	 */
	private String host = "0.0.0.0";
	private long port = 10081;
	
	private Logger logger = LoggerFactory.getLogger(getClass());
    
	private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private ServerBootstrap bootstrap;
    SocketAddress address = null;
    
    private ChannelHandler serverInitializer;

	public RuntimeServer() { }

    public void open(int port, Logger log) {

    	this.setLogger(log);
    	this.setPort(port);
    	
    	// The address carries no host, so the server listens on all interfaces.
    	address = new InetSocketAddress(port);
		
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();

		// Routes Netty's internal logging through SLF4J; the setting applies process-wide.
		InternalLoggerFactory.setDefaultFactory(Slf4JLoggerFactory.INSTANCE);
		
		ChannelHandler channelHandler = this.getServerInitializer();

		this.bootstrap = new ServerBootstrap();
		this.bootstrap
			.group(bossGroup, workerGroup)
			.channel(NioServerSocketChannel.class)
			.option(ChannelOption.SO_RCVBUF, 25188)
			.option(ChannelOption.SO_RCVBUF, 43800)
			.childOption(ChannelOption.TCP_NODELAY, true)
			.childOption(ChannelOption.SO_KEEPALIVE, false)
			.option(ChannelOption.SO_REUSEADDR, true)
			.option(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
			.childHandler(channelHandler);
		// bound lets finally release the groups only when bind failed. A failure other than
		// interruption then propagates to the caller with the groups already shut.
		boolean bound = false;
		try {
			ChannelFuture channelFuture = this.bootstrap.bind(address).sync();
			bound = true;
	    	if ( isBlock() ) {
				channelFuture.channel().closeFuture().sync();
	    		workerGroup.shutdownGracefully();
	    		bossGroup.shutdownGracefully();
	    	}
		} catch (InterruptedException e) {
			// The interrupt flag is restored for callers, and the groups are released because the
			// server may never have bound.
			Thread.currentThread().interrupt();
			close();
			e.printStackTrace();
		} finally {
			if (!bound) {
				close();
			}
		}

    }
    
    public void open(String host, int port) {

    	this.setHost(host);
    	this.setPort(port);
    	
    	address = new InetSocketAddress(host, port);
		
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();

		InternalLoggerFactory.setDefaultFactory(Slf4JLoggerFactory.INSTANCE);
		
		ChannelHandler channelHandler = this.getServerInitializer();

		this.bootstrap = new ServerBootstrap();
		// Unlike open(int, Logger), no TCP_NODELAY or SO_KEEPALIVE child options are set, so
		// accepted sockets keep the platform defaults.
		this.bootstrap
			.group(bossGroup, workerGroup)
			.channel(NioServerSocketChannel.class)
			.option(ChannelOption.SO_RCVBUF, 25188)
			.option(ChannelOption.SO_RCVBUF, 43800)
			.option(ChannelOption.SO_REUSEADDR, true)
			.option(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
			.childHandler(channelHandler);
		try {
			// sync waits for the bind and rethrows its failure, which the catch blocks below
			// handle.
			ChannelFuture channelFuture = this.bootstrap.bind(address).sync();
	    	if ( isBlock() ) {
				channelFuture.channel().closeFuture().sync();
	    		workerGroup.shutdownGracefully();
	    		bossGroup.shutdownGracefully();
	    	}
		} 
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			close();
        	logger.error("RuntimeServer.open() : ", e);
			e.printStackTrace();
		}
		catch(Exception e) {	// Bind Exception이 났을 경우 프로세스 종료
			// A port that cannot be bound terminates the JVM with exit code -1, while other
			// failures are logged, shut the groups down and reach the caller.
			if( e instanceof BindException ) {
				logger.error("RuntimeServer.open() : ", e);
				System.exit(-1);
			} else {
				logger.error("RuntimeServer.open() : ", e);
				close();
				throw new IllegalStateException("RuntimeServer.open() : " + e, e);
			}

		}

    }
    
	/**
	 * Uses the groups created by open, so calling it before open throws NullPointerException;
	 * shutdownGracefully returns without waiting for termination.
	 */
	public void close() {
		this.workerGroup.shutdownGracefully();
		this.bossGroup.shutdownGracefully();
	}

	public boolean isBlock() {
		return block;
	}
	public void setBlock(boolean block) {
		this.block = block;
	}

	public String getHost() { return host; }	
	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(long port) {
		this.port = port;
	}
	public long getPort() {
		return this.port;
	}

	public void setLogger(Logger log) {
		this.logger = log;
	}
	
	public ChannelHandler getServerInitializer() {
		return serverInitializer;
	}
	public void setServerInitializer(ChannelHandler serverInitializer) {
		this.serverInitializer = serverInitializer;
	}
	
	/**
	 * Returns the address built by the last open, or null before any open.
	 */
	public SocketAddress getIpAddress() {
		return address;
	}
	
}
