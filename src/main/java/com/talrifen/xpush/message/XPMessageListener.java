package com.talrifen.xpush.message;

import java.util.EventListener;

/**
 * An implementation may return a different message or null. XPPublisher's handler queues only a
 * non-null result.
 */
public interface XPMessageListener extends EventListener {

    /**
     * Callback to indicate that an event occurred on the arguments.
     *
     * @param event the event that took place on the message.
     * @param message the argument the event occurred on.
     * @return the result after processing this event.
     */
    public XPMessage message(XPMessageEvent event, XPMessage message)
        throws XPMessageException;
}
