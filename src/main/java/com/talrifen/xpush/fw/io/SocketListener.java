package com.talrifen.xpush.fw.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import jp.ossc.nimbus.daemon.Daemon;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An NIO listener on one port for the services whose protocols have only NIO handlers: a daemon
 * accepts each connection, watches it for reading and hands each readable connection to analyze;
 * a connection whose analysis fails is closed.
 */
public abstract class SocketListener implements DaemonRunnable {
	private Logger logger = LoggerFactory.getLogger(SocketListener.class);

	private final String logName;
	private ServerSocketChannel serverSocketChannel;
	private Selector selector;
	private Daemon daemon;

	/**
	 * @param logName the word that starts this listener's log lines, e.g. "provider"
	 */
	protected SocketListener(String logName) {
		this.logName = logName;
	}

	/** Binds the port (all addresses when bindAddress is null) and starts the daemon. */
	public void open(String bindAddress, int port, String daemonName) throws IOException {
		serverSocketChannel = ServerSocketChannel.open();
		serverSocketChannel.socket().setReuseAddress(true);
		serverSocketChannel.socket().bind(bindAddress == null ? new InetSocketAddress(port) : new InetSocketAddress(bindAddress, port));
		serverSocketChannel.configureBlocking(false);
		selector = Selector.open();
		serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
		daemon = new Daemon(this);
		daemon.setName(daemonName);
		daemon.start();
	}

	/**
	 * Stops the daemon and closes every connection and the port. It may run on the daemon's own
	 * thread (a command handled there), which then ends after the command returns.
	 */
	public void close() throws IOException {
		if (daemon == null) {
			return;
		}
		daemon.stop();
		daemon = null;
		for (SelectionKey key : selector.keys()) {
			key.channel().close();
		}
		selector.close();
		serverSocketChannel.close();
	}

	/** Called for each accepted connection, already watched for reading. */
	protected void accepted(SocketChannel socketChannel) throws Exception {
	}

	/** Reads and handles what a connection sent. */
	protected abstract void analyze(SelectionKey key, SocketChannel socketChannel) throws Exception;

	public boolean onStart() {
		return true;
	}

	public boolean onStop() {
		return true;
	}

	public boolean onSuspend() {
		return true;
	}

	public boolean onResume() {
		return true;
	}

	public Object provide(DaemonControl ctrl) throws Throwable {
		if (selector.select() <= 0) {
			return null;
		}
		return selector.selectedKeys();
	}

	public void consume(Object paramObj, DaemonControl ctrl) {
		if (paramObj == null) {
			return;
		}
		Iterator it = ((Set) paramObj).iterator();
		// a command handled here may close the selector while its keys are handled
		while (selector.isOpen() && it.hasNext()) {
			SelectionKey key = (SelectionKey) it.next();
			it.remove();
			if (!key.isValid()) {
				continue;
			}
			if (key.isAcceptable()) {
				accept();
			} else if (key.isReadable()) {
				SocketChannel socketChannel = (SocketChannel) key.channel();
				try {
					analyze(key, socketChannel);
				} catch (Exception e) {
					logger.debug(logName + " : connection closed. e=" + e);
					key.cancel();
					close(socketChannel);
				}
			}
		}
	}

	private void accept() {
		SocketChannel socketChannel = null;
		try {
			socketChannel = serverSocketChannel.accept();
			if (socketChannel == null) {
				return;
			}
			socketChannel.configureBlocking(false);
			socketChannel.register(selector, SelectionKey.OP_READ);
			accepted(socketChannel);
		} catch (Exception e) {
			logger.warn(logName + " : accept failed.", e);
			if (socketChannel != null) {
				close(socketChannel);
			}
		}
	}

	private void close(SocketChannel socketChannel) {
		try {
			socketChannel.close();
		} catch (IOException e) {
			logger.warn(logName + " : socket closing exception", e);
		}
	}

	public void garbage() {
	}
}
