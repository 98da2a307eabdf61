/*
 * Holds optional socket options and applies them to a socket in one call. Each setter boxes its
 * value, so a null field marks an option that was never set, and setProperties leaves that option
 * alone.
 */
package com.talrifen.xpush.message;

import java.net.Socket;
import java.net.SocketException;

/**
 * Socket options applied to each accepted or opened socket. An option left unset keeps the
 * socket's own default.
 */
public class SocketProperties {
	private Integer soTimeout;
	private Boolean tcpNoDelay;
	private Integer receiveBufferSize;
	private Integer sendBufferSize;

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	/**
	 * Options are applied in a fixed order. The first SocketException stops the rest, and the
	 * options before it stay applied.
	 */
	public void setProperties(Socket socket) throws SocketException {
		if (soTimeout != null) {
			socket.setSoTimeout(soTimeout);
		}
		if (tcpNoDelay != null) {
			socket.setTcpNoDelay(tcpNoDelay);
		}
		if (receiveBufferSize != null) {
			socket.setReceiveBufferSize(receiveBufferSize);
		}
		if (sendBufferSize != null) {
			socket.setSendBufferSize(sendBufferSize);
		}
	}
}
