package com.talrifen.xpush.sockjs.session;

/**
 * Told once when a SockJS session ends.
 */
public interface OnCloseListener {

	public void onClose();
}
