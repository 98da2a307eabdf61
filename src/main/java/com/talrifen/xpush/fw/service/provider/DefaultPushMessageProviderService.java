/*
 * Base provider service that feeds incoming publishable messages into a monitorable queue service.
 * startService takes the queue from a configured service name if one is set, and otherwise uses a
 * queue given to setQueues. It fails when neither supplies a queue. It also resolves an optional
 * repository queue and builds an optional receive hook from a class name. After start,
 * receiveMessage passes each message to that hook as a converted PushMessage, then pushes the
 * original publishable into the queue. Setter-configured values therefore have to be in place
 * before startService runs.
 */
package com.talrifen.xpush.fw.service.provider;

import com.talrifen.xpush.api.ReceivedMessageProcessor;
import com.talrifen.xpush.fw.service.publish.Publishable;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.fw.service.queue.MonitorablePushMessageQueueService;
import com.talrifen.xpush.fw.service.queue.PushMessageQueueService;
import com.talrifen.xpush.service.provider.Convert;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultPushMessageProviderService extends ServiceBase implements PushMessageProvider {
    protected ServiceName queueServiceNames;
    protected MonitorablePushMessageQueueService queues;
    protected ServiceName repositoryQueueServiceName;
    protected PushMessageQueueService repositoryQueues;
    private String receivedProcessorClassName = null;
    private ReceivedMessageProcessor receivedProcessor = null;
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public void setQueueServiceNames(ServiceName serviceNames) {
        queueServiceNames = serviceNames;
    }

    public ServiceName getQueueServiceNames() {
        return queueServiceNames;
    }

    public void setRepositoryQueueServiceName(ServiceName serviceName) {
        this.repositoryQueueServiceName = serviceName;
    }

    public ServiceName getRepositoryQueueServiceName() {
        return repositoryQueueServiceName;
    }

    public void setQueues(MonitorablePushMessageQueueService queueService) {
        this.queues = queueService;
    }

    public MonitorablePushMessageQueueService getQueues() {
        return queues;
    }

    public void startService() throws Exception {
        if (queueServiceNames != null) {
            // A configured service name takes precedence over a queue passed to setQueues and
            // replaces it.
            queues = (MonitorablePushMessageQueueService) ServiceManagerFactory.getServiceObject(queueServiceNames);
        }

        // Neither source supplied a queue, so the service refuses to start.
        if (queues == null) {
            throw new IllegalArgumentException("QueueServiceNames or Queue must be specified.");
        }

        setQueues(queues);

        if (repositoryQueueServiceName != null) {
            repositoryQueues = (PushMessageQueueService) ServiceManagerFactory
                    .getServiceObject(repositoryQueueServiceName);
        }

        // The class is loaded through the thread context class loader and built with its
        // no-argument constructor. When a name is set, the result replaces any processor given to
        // setReceivedmessageProcessor.
        if (receivedProcessorClassName != null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> classType = loader.loadClass(receivedProcessorClassName);
            receivedProcessor = (ReceivedMessageProcessor) classType.newInstance();
        }
    }

    public void receiveMessage(Publishable publishable) {

        // The hook receives a PushMessage converted from the publishable before queueing, and it
        // runs even when no queue is set.
        if (receivedProcessor != null) {
            PushMessage pushmessage = Convert.toPushMessage(publishable);
            receivedProcessor.receive(pushmessage);
        }

        if (queues == null) {
            logger.error("queue is not defined. message not pushed");
            return;
        }
        // The debug output casts to PublishableMessage, so it expects that implementation of
        // Publishable.
        if (getLogger().isDebugWrite()) {
            logger.debug(((PublishableMessage) publishable).getData().print("Provider message attribute"));
        }
        boolean isPushed = queues.push(publishable);
        // When the push is refused, the message is only logged at debug level and this method
        // returns without retrying.
        if (!isPushed) {

            logger.debug(((PublishableMessage) publishable).getData().print("Provider message can't pushed to main queue"));

        }

    }

    /**
     * Delivers the elements in array order, each through the single-message path above.
     */
    public void receiveMessage(Publishable[] publishables) {
        for (int idx = 0; idx < publishables.length; idx++) {
            receiveMessage(publishables[idx]);
        }
    }

    public String getReceivedMessageProcessorClassName() {
        return receivedProcessorClassName;
    }

    public void setReceivedMessageProcessorClassName(String name) {
        receivedProcessorClassName = name;
    }

    public ReceivedMessageProcessor getReceivedMessageProcessor() {
        return receivedProcessor;
    }

    public void setReceivedmessageProcessor(ReceivedMessageProcessor messageProcessor) {
        receivedProcessor = messageProcessor;
    }
}
