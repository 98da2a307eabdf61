package com.talrifen.xpush.api;

/**
 * Thrown on the provider side when a message could not be written to the server.
 */
public class MessageSendException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageSendException(Throwable e) {
        super(e);
    }
}
