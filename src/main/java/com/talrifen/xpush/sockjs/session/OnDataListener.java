package com.talrifen.xpush.sockjs.session;

/**
 * Receives each message a client sends, one decoded string per call.
 */
public interface OnDataListener {

	public void onData(String message);
}
