/*
 * Read-only management view of the repository service: capacity, size and state of four queues,
 * the largest size of four handler thread pools, the failure count and its limit, the DB retry
 * period, and DBCP connection counts. The names follow the standard MBean getter pattern.
 */
package com.talrifen.xpush.service.repository;

public interface RepositoryServiceMBean {
	public int getInsertMsgQueueMaxCapacity();
	
	public int getInsertMsgQueueSize();
	
	public int getInsertMsgQueueState();
	
	public int getUpdateMsgQueueMaxCapacity();
	
	public int getUpdateMsgQueueSize();
	
	public int getUpdateMsgQueueState();

	public int getSelectMsgQueueMaxCapacity();
	
	public int getSelectMsgQueueSize();
	
	public int getSelectMsgQueueState();

	public int getInsertTopicQueueMaxCapacity();
	
	public int getInsertTopicQueueSize();
	
	public int getInsertTopicQueueState();
	
	public int getProviderHandlerThreadPoolMax();
	
	public int getRequestHandlerThreadPoolMax();
	
	public int getResponseHandlerThreadPoolMax();
	
	public int getTopicHandlerThreadPoolMax();
	
	public int getFailCount();
	
	public int getFailCountLimit();
	
	/**
	 * Milliseconds, as the name says.
	 */
	public long getTimeRetryDBPeriodMillis();
	
	/** DBCP 의 Connection Pooling Active 갯수를 리턴한다.**/
	public int getDbcpConnectionPoolActiveCount() ;
	
	/** DBCP 의 Connection Pooling Idle 갯수를 리턴한다.**/
	public int getDbcpConnectionPoolIdleCount();
	
	/** DBCP 의 Connection Pooling Max 갯수를 리턴한다.**/
	public int getDbcpConnectionPoolMaxCount();
}
