/*
 * Handles provided messages in batches. After the first message, provideRemain drains everything
 * still queued if fewer than onceUnit remain, or else exactly onceUnit. Each batch runs through a
 * new ProvidedMessageProcess, and the receivers stay as configured.
 */
package com.talrifen.xpush.service.repository.handler;

import com.talrifen.xpush.service.repository.RepositoryQueueService;
import com.talrifen.xpush.service.repository.job.AbstractRepositoryProcess;
import com.talrifen.xpush.service.repository.job.ProvidedMessageProcess;

import java.util.List;

public class ProvidedMessageQueueHandler extends AbstractQueueHandler {

    @Override
    public void provideRemain(RepositoryQueueService msgQueue, List<Object> msgList, int onceUnit) {

        int count = msgQueue.size();
        if (msgQueue.size() > 0) {

            // Example: with onceUnit 10, 4 queued are all drained; with 25 queued, 10 are drained
            // and 15 remain.
            if (count < onceUnit) {
                msgQueue.drainTo(msgList);
            } else if (count >= onceUnit) {
                msgQueue.drainTo(msgList, onceUnit);
            }
        }

    }

    @Override
    public AbstractRepositoryProcess createRepositoryProcess() {

        return new ProvidedMessageProcess();
    }

    @Override
    public void setHandlerInfoFromMessage(List<Object> msgList) {

        //		Nothing to do
    }

}
