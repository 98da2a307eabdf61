/*
 * Takes an XPMessage for each read and each write; either call may throw IOException or
 * XPMessageException.
 */
package com.talrifen.xpush.message;

import java.io.IOException;

public interface XPChannel {

    void readMessage(XPMessage message) throws IOException, XPMessageException;

    void writeMessage(XPMessage message) throws IOException, XPMessageException;
    
}
