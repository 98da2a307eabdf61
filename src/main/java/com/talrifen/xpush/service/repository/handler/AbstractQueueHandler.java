/*
 * Runs as a daemon task that takes repository messages from a queue, groups them into batches and
 * hands each batch, with a pooled database connection, to a worker on a thread pool. provide
 * blocks on the queue for one message and lets the subclass add more through provideRemain, using
 * atOnceCount as the limit. consume then builds a DBProcessRunnable from the batch, the subclass's
 * repository process and the receivers chosen by setHandlerInfoFromMessage. If it gets an
 * SQLException, each message gets a recovery file or a failure reply according to its action, and
 * the database state may be checked; any other exception puts the batch back at the head of the
 * queue.
 */
package com.talrifen.xpush.service.repository.handler;

import com.talrifen.xpush.fw.service.publish.IMessageReceiver;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.fw.service.publish.PublishableMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.Constants.Action;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.provider.SocketPushMessageProviderJsonProtocolService;
import com.talrifen.xpush.service.provider.SocketPushMessageProviderServant;
import com.talrifen.xpush.service.publish.MiPlatformPublisherReliabilityNettyProtocolService;
import com.talrifen.xpush.service.publish.MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService;
import com.talrifen.xpush.service.recover.RecoverFile;
import com.talrifen.xpush.service.repository.RepositoryQueueService;
import com.talrifen.xpush.service.repository.RepositoryService;
import com.talrifen.xpush.service.repository.job.AbstractRepositoryProcess;
import com.talrifen.xpush.service.repository.job.DBProcessRunnable;
import com.talrifen.xpush.service.repository.job.RequestNoReceiveMessage;
import com.talrifen.xpush.service.repository.job.sql.QuerySet;

import io.netty.channel.Channel;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import jp.ossc.nimbus.core.ServiceManager;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Queue handler for repository service
 * </p>
 * Create DBProcessRunnable at handler<br>
 * Execute DBProcessRunnable at handler thread pool<br>
 */
public abstract class AbstractQueueHandler implements DaemonRunnable {

    /**
     * Given to every worker and repository process, and used on the SQLException path to count
     * failures, reach the publisher service and check the database state. It has no access
     * modifier, so other code in this package can read it directly.
     */
    RepositoryService repositoryService;

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private RepositoryQueueService msgQueue;
    private DBCPService            dbcpService;
    private ExecutorService        executor;
    /**
     * Passed to provideRemain as onceUnit; each subclass decides how to apply it. It stays 0
     * unless setAtOnceCount is called.
     */
    private int                    atOnceCount;
    /**
     * Given to each worker in consume. A subclass may replace it in setHandlerInfoFromMessage, so
     * the worker gets the value the field holds at that moment.
     */
    protected List<IMessageReceiver> msgReceivers;

    /**
     * Handed to every repository process through setrSql before the worker is executed.
     */
    private QuerySet queryset;

    /**
     * Called by provide after the first message has been added to msgList. Implementations append
     * further queued messages in place and may use onceUnit as the limit.
     */
    public abstract void provideRemain(RepositoryQueueService msgQueue, List<Object> msgList, int onceUnit);

    /**
     * Called once per consume, so each worker gets its own process object.
     */
    public abstract AbstractRepositoryProcess createRepositoryProcess();

    /**
     * Called in consume just before msgReceivers is read for the worker, so an implementation can
     * set the receivers from the batch.
     */
    public abstract void setHandlerInfoFromMessage(List<Object> msgList);

    @Override
    public boolean onStart() {

        // provide would have no queue to take from, so the daemon refuses to start without one.
        if (msgQueue == null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onStop() {

        return true;
    }

    @Override
    public boolean onSuspend() {

        return false;
    }

    @Override
    public boolean onResume() {
        return false;
    }

    @Override
    public Object provide(DaemonControl ctrl) throws Throwable {

        Object msg = null;
        // A null result produces no batch, and consume then returns at once.
        msg = msgQueue.take();

        if (msg != null) {

            // The taken message goes in first, so it is always at index 0;
            // RequestMessageQueueHandler relies on this.
            List<Object> msgList = new ArrayList<Object>(); // Message list
            msgList.add(msg);

            // Example: with atOnceCount 10 and 25 messages still queued, the Provided and Response
            // handlers drain 10 more, giving a batch of 11.
            provideRemain(msgQueue, msgList, atOnceCount);

            return msgList;
        }
        return null;
    }

    /**
     * On success the connection passes to the worker and is not closed here. On SQLException every
     * message gets a recovery file or a fail reply. On any other exception every message of the
     * batch goes back to the queue.
     */
    @Override
    public void consume(Object obj, DaemonControl ctrl) throws Throwable {

        // A null batch from provide ends here without touching the pool.
        if (obj == null)
            return;

        // The cast matches the ArrayList built in provide.
        List<Object> msgList = (ArrayList<Object>) obj;

        // This loop only logs. Items that are neither type pass through without a log line but
        // stay in the batch.
        for (Object object : msgList) {

            if (object instanceof PublishableMessage) {
                PublishableMessage pMsg = (PublishableMessage) object;
                XPMessageData msg = pMsg.getData();
                if (logger.isDebugEnabled())
                    logger.debug("[Repository] AbstractQueueHandler.consume() : " + msg);
            } else if (object instanceof RequestNoReceiveMessage) {
                    RequestNoReceiveMessage msg = (RequestNoReceiveMessage) object;
                    if (logger.isDebugEnabled())
                        logger.debug("[Repository] AbstractQueueHandler.consume() : " + msg);
            }

        }

        // Declared outside the try so both catch blocks can close a connection that was already
        // obtained.
        Connection dbCon = null;
        DBProcessRunnable worker = null;
        AbstractRepositoryProcess repositoryProcess = null;

        try {

            if (logger.isDebugEnabled()) {
                // The pool counters are read only when debug logging is on.
                logger.debug("[Repository] AbstractQueueHandler.consume() : DBCP Pool information = MaxCount:" + dbcpService.getConnectionPoolMaxCount()
                        + ", ActiveCount:" + dbcpService.getConnectionPoolActiveCount() + ", IdleCount:" + dbcpService.getConnectionPoolIdleCount());
            }

            // Get database connection from DBCP
            dbCon = dbcpService.getConnection();

            if (logger.isDebugEnabled()) {
                logger.debug("[Repository] AbstractQueueHandler.consume() : dbCon=" + dbCon);
            }

            // A new worker is created for each batch, so batches never share a worker.
            worker = new DBProcessRunnable();

            // Create RepositoryProcess object at each handler
            repositoryProcess = createRepositoryProcess();

            // Set database connection and message object list for job
            worker.setDbCon(dbCon);
            // The process object is attached before its own setters below are called. They all run
            // before execute, so the worker sees them when it runs.
            worker.setrProcess(repositoryProcess);
            // The worker gets the same list object that the catch blocks later walk or put back on
            // failure.
            worker.setMsgList(msgList);

            // Set MessageReceivers
            setHandlerInfoFromMessage(msgList);
            // Read after setHandlerInfoFromMessage so the worker gets any receivers derived from
            // this batch.
            worker.setReceivers(msgReceivers);

            worker.setMsgQueueService(msgQueue); // QueueService for DAEMON
            // The same repository service is also given to the process two lines below.
            worker.setRepositoryService(repositoryService); // RepositoryService for RepositoryService hooking.

            repositoryProcess.setRepositoryService(repositoryService);
            // This is the last setup step before the worker is queued on the executor. After that
            // the connection belongs to the worker.
            repositoryProcess.setrSql(queryset);

            // Perform DBProcessRunnable(as thread) at handler thread pool.
            executor.execute(worker);

        } catch (SQLException e1) {

            // If handling fails
            logger.error("[Repository Service] AbstractQueueHandler.consume() : DB connection error", e1);

            // Close DB connection if one was obtained
            if (dbCon != null) {
                dbCon.close();
            }

            // One RecoverFile instance serves every RECT message in the batch.
            RecoverFile recoverFile = new RecoverFile();

            // Create recovery file for RECT request case and Send RELI_FAIL message for RELI request case
            for (Object object : msgList) {

                // Only PublishableMessage items get failure handling here. RequestNoReceiveMessage
                // items are logged above but get nothing on this path.
                if (object instanceof PublishableMessage) {

                    PublishableMessage pMsg = (PublishableMessage) object;
                    XPMessageData msg = pMsg.getData();

                    // Make recovery file if action is RECT
                    // and send RELI_FAIL message if action is RELI
                    logger.error("[Repository Service] Handler DB Exception : Action=" + msg.getActionString(msg.getAction()));

                    // RECT and RELI are the two actions handled through the provider side. Every
                    // action, these two included, still falls through to the publisher-side checks
                    // below.
                    if (msg.getAction() == Action.RELI || msg.getAction() == Action.RECT) {

                        // Make recovery file for QueueService. DB state will verify in checkDBState().
                        if (msg.getAction() == Action.RECT) {

                            // The message is compiled before it is written as JSON. Each RECT
                            // message adds one to the repository service's continual fail count.
                            msg.compile();
                            recoverFile.makeRecoverFileToJSON(msg);
                            repositoryService.addContinualFailCount(); // Add FailException Count

                        }
                        // Send RELI_FAIL to the provider servant
                        if (msg.getAction() == Action.RELI) {

                            // The provider protocol is looked up by name from the PushServer
                            // service manager for each RELI message.
                            ServiceManager serviceManager = ServiceManagerFactory.findManager("PushServer");
                            SocketPushMessageProviderJsonProtocolService providerProtocol = (SocketPushMessageProviderJsonProtocolService) serviceManager.getServiceObject("SocketProviderJsonProtocol");

                            SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant) msg.getProviderServant();
                            // A RELI message without a provider servant gets no RELI_FAIL reply.
                            if (servant != null) {

                                Channel channel = servant.getChannel();
                                String response = Constants.RESPONSE_RELI_FAIL_STRING;
                                providerProtocol.sendReliFail(channel, response, msg);

                            }

                        }
                    }
                    // Only MSGC & ADUI & UNUI & RTID actions will send fail message
                    PublishProtocol publishProtocol = getRepositoryService().getTobePublisherService().getPublishProtocol();
                    // A new instance of the current publish protocol's class is created only so
                    // that instanceof can pick the fail sender. Class.newInstance needs an
                    // accessible no-argument constructor. Exceptions raised here are inside a
                    // catch block, so the later catch (Exception) does not handle them and they
                    // leave consume.
                    Class clazz = publishProtocol.getClass();

                    Class<?> clz = Class.forName(clazz.getName());
                    Object service = clz.newInstance();

                    // The MSGC, ADUI and UNUI branches all reply with DATABASE_ERROR over the
                    // servant's channel. getIsRuntime picks the Runtime or the Json sender, and
                    // the project-ID protocol's Json senders also receive the message itself.
                    if (msg.getAction() == Action.MSGC) {

                        List<String> useridTopictypeTopicid = msg.getFields();

                        if (service instanceof MiPlatformPublisherReliabilityNettyProtocolService) {

                            MiPlatformPublisherReliabilityNettyProtocolService reliabeNettyProtocol = (MiPlatformPublisherReliabilityNettyProtocolService) service;

                            // No reply is sent when the servant has no channel.
                            if (msg.getServant().getChannel() != null) {

                                if (msg.getIsRuntime()) {
                                    reliabeNettyProtocol.sendMSGCFailRuntime(msg.getServant().getChannel(), "DATABASE_ERROR", useridTopictypeTopicid);
                                } else {
                                    reliabeNettyProtocol.sendMSGCFailJson(msg.getServant().getChannel(), "DATABASE_ERROR", useridTopictypeTopicid);
                                }
                            }

                        } else if (service instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {

                            MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService reliabeNettyWithProjectIDProtocol = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) service;

                            if (msg.getServant().getChannel() != null) {

                                if (msg.getIsRuntime()) {
                                    reliabeNettyWithProjectIDProtocol.sendMSGCFailRuntime(msg.getServant().getChannel(), "DATABASE_ERROR", useridTopictypeTopicid);
                                } else {
                                    reliabeNettyWithProjectIDProtocol.sendMSGCFailJson(msg.getServant().getChannel(), "DATABASE_ERROR", useridTopictypeTopicid,
                                            msg);
                                }

                            }
                        }
                    }
                    // Send ADUI_FAIL message
                    if (msg.getAction() == Action.ADUI) {

                        List<String> useridTopictypeTopicid = msg.getFields();

                        if (service instanceof MiPlatformPublisherReliabilityNettyProtocolService) {

                            MiPlatformPublisherReliabilityNettyProtocolService reliabeNettyProtocol = (MiPlatformPublisherReliabilityNettyProtocolService) service;
                            if (msg.getServant().getChannel() != null) {

                                // Unlike MSGC, the ADUI and UNUI runtime senders also take the NG
                                // status.
                                if (msg.getIsRuntime()) {
                                    reliabeNettyProtocol.sendADUIFailRuntime(msg.getServant().getChannel(), "NG", "DATABASE_ERROR", useridTopictypeTopicid);
                                } else {

                                    reliabeNettyProtocol.sendADUIFailJson(msg.getServant().getChannel(), "DATABASE_ERROR", useridTopictypeTopicid);
                                }

                            }

                        } else if (service instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {

                            MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService reliabeNettyWithProjectIDProtocol = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) service;

                            if (msg.getServant().getChannel() != null) {

                                if (msg.getIsRuntime()) {
                                    reliabeNettyWithProjectIDProtocol.sendADUIFailRuntime(msg.getServant().getChannel(), "NG", "DATABASE_ERROR", useridTopictypeTopicid);
                                } else {

                                    reliabeNettyWithProjectIDProtocol.sendADUIFailJson(msg.getServant().getChannel(), "DATABASE_ERROR", useridTopictypeTopicid, msg);
                                }

                            }
                        }
                    }
                    // Send UNUI_FAIL message
                    if (msg.getAction() == Action.UNUI) {

                        List<String> useridTopictypeTopicid = msg.getFields();

                        if (service instanceof MiPlatformPublisherReliabilityNettyProtocolService) {

                            MiPlatformPublisherReliabilityNettyProtocolService reliabeNettyProtocol = (MiPlatformPublisherReliabilityNettyProtocolService) service;
                            if (msg.getServant().getChannel() != null) {

                                if (msg.getIsRuntime()) {
                                    reliabeNettyProtocol.sendUNUIFailRuntime(msg.getServant().getChannel(), "NG", "DATABASE_ERROR", useridTopictypeTopicid);
                                } else {
                                    reliabeNettyProtocol.sendUNUIFailJson(msg.getServant().getChannel(), "DATABASE_ERROR", useridTopictypeTopicid);
                                }

                            }

                        } else if (service instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {

                            MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService reliabeNettyWithProjectIDProtocol = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) service;
                            if (msg.getServant().getChannel() != null) {

                                if (msg.getIsRuntime()) {
                                    reliabeNettyWithProjectIDProtocol.sendUNUIFailRuntime(msg.getServant().getChannel(), "NG", "DATABASE_ERROR", useridTopictypeTopicid);
                                } else {
                                    reliabeNettyWithProjectIDProtocol.sendUNUIFailJson(msg.getServant().getChannel(), "DATABASE_ERROR", useridTopictypeTopicid, msg);
                                }

                            }
                        }
                    }
                    // Send RTID_FAIL message
                    if (msg.getAction() == Action.RTID) {

                        // The project ID and user id are appended to the fields before they are
                        // read, so the RTID reply carries them after any fields already present.
                        msg.addField(msg.getProjectID());
                        msg.addField(msg.getUserId());

                        List<String> useridTopictypeTopicid = msg.getFields();

                        // RTID gets a reply only under the project-ID protocol; under any other
                        // protocol nothing is sent.
                        if (service instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) {

                            MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService reliabeNettyWithProjectIDProtocol = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) publishProtocol;

                            if (msg.getServant().getChannel() != null) {

                                if (msg.getIsRuntime()) {
                                    reliabeNettyWithProjectIDProtocol.sendRTIDFailRuntime(msg.getServant().getChannel(), "NG", "DATABASE_ERROR", useridTopictypeTopicid);
                                } else {
                                    reliabeNettyWithProjectIDProtocol.sendRTIDFailJson(msg.getServant().getChannel(), "DATABASE_ERROR", useridTopictypeTopicid, msg);
                                }

                            }
                        }
                    }
                }
            }

            // Check DB state when the queue state is 0
            if (msgQueue.getQueueState() == RepositoryQueueService.QUEUE_OPEN) {
                // Runs once per failed batch, after every message in it has been handled.
                repositoryService.checkDBState();
            }

        } catch (Exception e2) {

            // putFirst puts each message at the head, so the batch is taken before newer messages
            // and in its original order.
            logger.error("Exception :", e2);

            // Close DB connection if one was obtained
            if (dbCon != null) {
                dbCon.close();
            }

            // Put back to Queue
            for (int i = msgList.size() - 1; i >= 0; i--) {
                // Example: batch [a, b, c] is put back as c, then b, then a, which leaves a, b, c
                // at the head.
                msgQueue.putFirst(msgList.get(i));
            }
        }

    }

    /**
     * Left empty; no extra cleanup is done.
     */
    @Override
    public void garbage() {

    }

    public RepositoryQueueService getMsgQueue() {

        return msgQueue;
    }

    public void setMsgQueue(RepositoryQueueService msgQueue) {

        this.msgQueue = msgQueue;
    }

    public DBCPService getDbcpService() {

        return dbcpService;
    }

    public void setDbcpService(DBCPService dbcpService) {

        this.dbcpService = dbcpService;
    }

    public ExecutorService getExecutor() {

        return executor;
    }

    public void setExecutor(ExecutorService executor) {

        this.executor = executor;
    }

    public List<IMessageReceiver> getMsgReceivers() {
        return msgReceivers;
    }

    /**
     * RequestMessageQueueHandler replaces this list for each batch, so a value set here may not be
     * the one its workers receive.
     */
    public void setMsgReceivers(List<IMessageReceiver> msgReceivers) {
        this.msgReceivers = msgReceivers;
    }

    public RepositoryService getRepositoryService() {

        return repositoryService;
    }

    public void setRepositoryService(RepositoryService repositoryService) {

        this.repositoryService = repositoryService;
    }

    /**
     * No range check. For the draining subclasses, a batch can hold this many messages plus the
     * first one.
     */
    public void setAtOnceCount(int count) {

        atOnceCount = count;
    }

    public QuerySet getQueryset() {
        return queryset;
    }

    public void setQueryset(QuerySet queryset) {

        this.queryset = queryset;
    }
}
