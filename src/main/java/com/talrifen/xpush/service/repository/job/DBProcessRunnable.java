/*
 * Runs one repository job as a Runnable. It brackets the configured process's executeQuery and
 * resultProcess calls with thread-count updates and closes the connection it was given. All
 * setters must therefore be called before the runnable is run.
 */
package com.talrifen.xpush.service.repository.job;

import com.talrifen.xpush.fw.service.publish.IMessageReceiver;
import com.talrifen.xpush.service.repository.RepositoryQueueService;
import com.talrifen.xpush.service.repository.RepositoryService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBProcessRunnable implements Runnable
{

    /** logger */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Owned by this runnable once set: run closes it whether the job completes or throws, so
     * callers must not reuse it afterwards.
     */
    Connection dbCon;
    AbstractRepositoryProcess rProcess;
    List<Object> msgList;
    List<IMessageReceiver> receivers;
    RepositoryQueueService msgQueueService;
    /**
     * run does not read this field; the process uses its own repositoryService.
     */
    RepositoryService repositoryService;

    public void run()
    {
        Object result = null;
        // Counted before the null check, so a run with a missing connection still increments and
        // then decrements the count.
        rProcess.increaseThreadCount();
        try {
            // With a null connection neither the query nor the result handling runs; the problem
            // is only logged.
            if(dbCon != null){
	            result = rProcess.executeQuery(dbCon, msgList, msgQueueService, receivers);
	            rProcess.resultProcess(result, msgList, receivers);
            }else{
            	logger.error("DB Connection = null ");
            }
        } catch (Exception e) {
            // Any exception from either call is logged and swallowed, so resultProcess is skipped
            // when executeQuery throws and the executor sees no failure.
            logger.error("exception ", e);
        } finally {
        	try {
        		if(dbCon != null)
        			dbCon.close();
            } catch (SQLException e) {
                logger.error("SQLException ", e);
            }
        }
        // Placed after the finally block, so the count drops only after the connection close has
        // been attempted.
        rProcess.deceaseThreadCount();
    }

    public AbstractRepositoryProcess getrProcess()
    {
        return rProcess;
    }

    public void setrProcess(AbstractRepositoryProcess rProcess)
    {
        this.rProcess = rProcess;
    }

    public List<Object> getMsgList()
    {
        return msgList;
    }

    public void setMsgList(List<Object> msgList)
    {
        this.msgList = msgList;
    }

    public List getReceivers()
    {
        return receivers;
    }

    public void setReceivers(List<IMessageReceiver> rec)
    {
        this.receivers = rec;
    }

    public RepositoryQueueService getMsgQueueService()
    {
        return msgQueueService;
    }

    public void setMsgQueueService(RepositoryQueueService msgQueueService)
    {
        this.msgQueueService = msgQueueService;
    }

    public Connection getDbCon()
    {
        return dbCon;
    }

    public void setDbCon(Connection dbCon)
    {
        this.dbCon = dbCon;
    }

    /**
     * @return the repositoryService
     */
    public RepositoryService getRepositoryService()
    {
        return repositoryService;
    }

    /**
     * @param repositoryService the repositoryService to set
     */
    public void setRepositoryService(RepositoryService repositoryService)
    {
        this.repositoryService = repositoryService;
    }
    
}
