package com.talrifen.xpush.sockjs.session;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Open sessions by session id, shared by all connections of one server, and the listener told of
 * new sessions.
 */
public class SessionManager {

	private final ConcurrentMap<String, SockJsConnection> sessions = new ConcurrentHashMap<String, SockJsConnection>();
	private volatile ConnectionListener connectionListener;

	public ConnectionListener getConnectionListener() {
		return connectionListener;
	}

	public void setConnectionListener(ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	/**
	 * False when the session id is already held by another open connection.
	 */
	public boolean register(SockJsConnection connection) {
		return sessions.putIfAbsent(connection.getSessionId(), connection) == null;
	}

	public void unregister(SockJsConnection connection) {
		sessions.remove(connection.getSessionId(), connection);
	}
}
