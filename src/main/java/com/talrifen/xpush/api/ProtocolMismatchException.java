package com.talrifen.xpush.api;

/**
 * Thrown on the provider side when the data read from the server does not follow the protocol.
 */
public class ProtocolMismatchException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProtocolMismatchException(String msg) {
        super(msg);
    }

    public ProtocolMismatchException(String msg, Throwable e) {
        super(msg, e);
    }
}
