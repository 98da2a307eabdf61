package com.talrifen.xpush.sockjs.session;

import io.netty.channel.Channel;

import java.net.SocketAddress;

/**
 * One open SockJS session on its WebSocket channel. Frame objects written to the channel are
 * sent to the client as SockJS frames.
 */
public class SockJsConnection {

	private final String sessionId;
	private final Channel channel;
	private volatile OnDataListener onDataListener;
	private volatile OnCloseListener onCloseListener;

	public SockJsConnection(String sessionId, Channel channel) {
		this.sessionId = sessionId;
		this.channel = channel;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Channel getChannel() {
		return channel;
	}

	public SocketAddress address() {
		return channel.remoteAddress();
	}

	public void onData(OnDataListener listener) {
		this.onDataListener = listener;
	}

	public void onClose(OnCloseListener listener) {
		this.onCloseListener = listener;
	}

	/**
	 * Hands one client message to the data listener; dropped when none is set.
	 */
	public void dispatchData(String message) {
		OnDataListener listener = onDataListener;
		if (listener != null) {
			listener.onData(message);
		}
	}

	public void dispatchClose() {
		OnCloseListener listener = onCloseListener;
		if (listener != null) {
			listener.onClose();
		}
	}
}
