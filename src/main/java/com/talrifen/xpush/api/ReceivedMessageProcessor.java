/*
 * Declares one callback method, receive, that takes a PushMessage and returns nothing.
 */
package com.talrifen.xpush.api;

import com.talrifen.xpush.fw.service.provider.PushMessage;

public interface ReceivedMessageProcessor {
    public void receive(PushMessage pushMessage);
}
