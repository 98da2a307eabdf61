/*
 * Checked base exception of the message layer, which callers must catch or declare; catching it
 * also catches the EOF and format subclasses. Its constructors mirror Exception's.
 */
package com.talrifen.xpush.message;

/**
 * Message Exception
 */
public class XPMessageException extends Exception {

    public XPMessageException() {
    }

    public XPMessageException(String message) {
        super(message);
    }

    public XPMessageException(String message, Throwable cause) {
        super(message, cause);
    }

    public XPMessageException(Throwable cause) {
        super(cause);
    }
    
}
