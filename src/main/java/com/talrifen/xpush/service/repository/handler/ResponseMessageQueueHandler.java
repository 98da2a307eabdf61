/*
 * Handles response messages in batches. On top of the first message, provideRemain drains all that
 * is queued when fewer than onceUnit remain, or else exactly onceUnit. Each batch runs through a
 * new ResponseMessageProcess, and the receivers stay as configured.
 */
package com.talrifen.xpush.service.repository.handler;

import com.talrifen.xpush.service.repository.RepositoryQueueService;
import com.talrifen.xpush.service.repository.job.AbstractRepositoryProcess;
import com.talrifen.xpush.service.repository.job.ResponseMessageProcess;

import java.util.List;

public class ResponseMessageQueueHandler extends AbstractQueueHandler {
    @Override
    public void provideRemain(RepositoryQueueService msgQueue, List<Object> msgList, int onceUnit) {

        // No second drain happens when the queue is empty, so a batch may be just the first
        // message.
        int currentCount = msgQueue.size();
        if (currentCount > 0) {

            if (currentCount < onceUnit) {
                // Get remain all
                msgQueue.drainTo(msgList);

            } else if (currentCount >= onceUnit) {
                // Example: with onceUnit 5 and 5 queued, this branch drains 5, which is the same
                // as draining all.
                msgQueue.drainTo(msgList, onceUnit);
            }
        }
    }

    @Override
    public AbstractRepositoryProcess createRepositoryProcess() {

        return new ResponseMessageProcess();
    }

    @Override
    public void setHandlerInfoFromMessage(List<Object> msgList) {
        // Nothing to do
    }

}
