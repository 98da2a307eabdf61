/*
 * Handles topic messages one per batch. Nothing more is drained, the receivers stay as configured,
 * and each message runs through a new TopicMessageProcess.
 */
package com.talrifen.xpush.service.repository.handler;

import com.talrifen.xpush.service.repository.RepositoryQueueService;
import com.talrifen.xpush.service.repository.job.AbstractRepositoryProcess;
import com.talrifen.xpush.service.repository.job.TopicMessageProcess;

import java.util.List;

public class TopicMessageQueueHandler extends AbstractQueueHandler {

    /**
     * Empty, so each batch holds only the message from provide and atOnceCount has no effect.
     */
    @Override
    public void provideRemain(RepositoryQueueService msgQueue, List<Object> msgList, int onceUnit) {

        // Nothing to do
    }

    @Override
    public AbstractRepositoryProcess createRepositoryProcess() {

        return new TopicMessageProcess();
    }

    @Override
    public void setHandlerInfoFromMessage(List<Object> msgList) {

        // Nothing to do
    }
}
