/*
 * A subclass of XPMessageException, so a handler that treats end of stream apart must catch it
 * before the base type; its four constructors only forward to the base.
 */
package com.talrifen.xpush.message;

public class XPMessageEOFException extends XPMessageException {
    
    public XPMessageEOFException() {
    }

    public XPMessageEOFException(String message) {
        super(message);
    }

    public XPMessageEOFException(String message, Throwable cause) {
        super(message, cause);
    }

    public XPMessageEOFException(Throwable cause) {
        super(cause);
    }
    
}
