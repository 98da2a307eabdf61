package com.talrifen.xpush.fw.io;

/**
 * Thrown when the remote side has closed the connection. Not an IOException: callers catch it
 * after IOException.
 */
public class ConnectionClosedException extends Exception {
    public ConnectionClosedException() {
    }

    public ConnectionClosedException(String msg) {
        super(msg);
    }

    public ConnectionClosedException(String msg, Throwable e) {
        super(msg, e);
    }

    public ConnectionClosedException(Throwable e) {
        super(e);
    }
}
