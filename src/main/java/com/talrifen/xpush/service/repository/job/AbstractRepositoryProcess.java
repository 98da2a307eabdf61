/*
 * Base for repository jobs that work on a JDBC connection. A subclass supplies executeQuery for
 * the database work and resultProcess for handling its result, plus the monitoring and
 * thread-count hooks. This class holds the shared RepositoryService, the QuerySet of SQL
 * statements and the provider protocol looked up from the service manager. DBProcessRunnable calls
 * the hooks in a fixed order: increase count, executeQuery, resultProcess, then decrease count.
 */
package com.talrifen.xpush.service.repository.job;

import com.talrifen.xpush.fw.service.publish.IMessageReceiver;
import com.talrifen.xpush.service.provider.AbstractSocketPushMessageProtocolService;
import com.talrifen.xpush.service.provider.SocketPushMessageProviderService;
import com.talrifen.xpush.service.repository.RepositoryQueueService;
import com.talrifen.xpush.service.repository.RepositoryService;
import com.talrifen.xpush.service.repository.job.sql.QuerySet;

import java.sql.Connection;
import java.util.List;

import jp.ossc.nimbus.core.ServiceManager;
import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRepositoryProcess
{

    /** logger */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    protected RepositoryService repositoryService;

    private QuerySet rSql;
    /**
     * Resolved in field initializers, so the PushServer manager and its SocketPushMessageProvider
     * service must already be available whenever any subclass is constructed; the protocol is
     * looked up once per instance.
     */
    private final ServiceManager serviceManager = ServiceManagerFactory.findManager("PushServer");
    protected AbstractSocketPushMessageProtocolService providerProtocol =
    		((SocketPushMessageProviderService)serviceManager.getServiceObject("SocketPushMessageProvider")).getProviderProtocol();
   
    public RepositoryService getRepositoryService()
    {
        return repositoryService;
    }

    public void setRepositoryService(RepositoryService repositoryService)
    {
        this.repositoryService = repositoryService;
    }

    /**
     * Returns an opaque result that DBProcessRunnable hands unchanged to resultProcess on the same
     * connection pass.
     */
    public abstract Object executeQuery(Connection con, List<Object> msgList, RepositoryQueueService msgQueueService, List<IMessageReceiver> receivers);

    public abstract void resultProcess(Object result, List<Object> reqMsgList, List<IMessageReceiver> receiver);

    public abstract void setMonitoringData(long tookTime);

    public abstract void increaseThreadCount();

    public abstract void deceaseThreadCount();
    
    /**
     * @return the rSql
     */
    public QuerySet getrSql()
    {
        return rSql;
    }

    /**
     * @param rSql the rSql to set
     */
    public void setrSql(QuerySet rSql)
    {
        this.rSql = rSql;
    }
}
