/*
 * Handles request messages one per batch, since provideRemain adds nothing to the message taken by
 * provide. Before each worker is built, setHandlerInfoFromMessage replaces the receiver list with
 * a new one that holds only the servant of that message. Each batch runs through a new
 * RequestNoReceiveMessageProcess.
 */
package com.talrifen.xpush.service.repository.handler;

import com.talrifen.xpush.fw.service.publish.IMessageReceiver;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.service.repository.RepositoryQueueService;
import com.talrifen.xpush.service.repository.job.AbstractRepositoryProcess;
import com.talrifen.xpush.service.repository.job.RequestNoReceiveMessage;
import com.talrifen.xpush.service.repository.job.RequestNoReceiveMessageProcess;

import java.util.ArrayList;
import java.util.List;

public class RequestMessageQueueHandler extends AbstractQueueHandler {

    /**
     * Empty, so atOnceCount has no effect here and each batch holds only its first message.
     */
    @Override
    public void provideRemain(RepositoryQueueService msgQueue, List<Object> msgList, int onceUnit) {
    }

    @Override
    public AbstractRepositoryProcess createRepositoryProcess() {
        return new RequestNoReceiveMessageProcess();
    }

    @Override
    public void setHandlerInfoFromMessage(List<Object> msgList) {

        // Index 0 is the message provide took. Because nothing else is drained, it is the only
        // one.
        Object request = msgList.get(0);

        if (request instanceof PublishableMessage) {

            PublishableMessage msg = (PublishableMessage) request;
            // A new list is made for each batch, so an earlier worker keeps the receiver list it
            // was given.
            msgReceivers = new ArrayList<IMessageReceiver>();
            msgReceivers.add(msg.getData().getServant());

        } else if (request instanceof RequestNoReceiveMessage) {

            // Items of any other type leave msgReceivers as it was before.
            msgReceivers = new ArrayList<IMessageReceiver>();
            msgReceivers.add(((RequestNoReceiveMessage) request).getServant());
        }
    }
}
