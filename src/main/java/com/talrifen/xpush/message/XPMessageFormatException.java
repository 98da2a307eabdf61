/*
 * A subclass of XPMessageException that is separate from the EOF one, so catching either leaves
 * the other to the base handler; its constructors only forward to the base.
 */
package com.talrifen.xpush.message;

public class XPMessageFormatException extends XPMessageException {
    
    public XPMessageFormatException() {
    }

    public XPMessageFormatException(String message) {
        super(message);
    }

    public XPMessageFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public XPMessageFormatException(Throwable cause) {
        super(cause);
    }
    
}
