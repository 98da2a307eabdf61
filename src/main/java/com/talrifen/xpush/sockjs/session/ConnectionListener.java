package com.talrifen.xpush.sockjs.session;

/**
 * Told of every SockJS session once it is open.
 */
public interface ConnectionListener {

	public void onConnection(SockJsConnection connection);
}
