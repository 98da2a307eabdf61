package com.talrifen.xpush.fw.service.publish;

/**
 * Management interface for one publish container. Delay getters return seconds as float, and queue
 * getters report the container's own message queue. getMaxCapacity returns -1 when clients are
 * unlimited, so a negative value must not be treated as zero capacity. The thread pool min and max
 * are the configured sizes, while current size is the live count.
 */
public interface TobePublishContainerServiceMBean{
	
	/**
	 * Returns the TPS(Transaction Per Second) value.
	 * @return the TPS value(share the messages per second).
	 */
	public float getPushTps();
	
	/**
	 * Returns average delay time for processing message queue
	 * @return float 평균 지연 시간(초)
	 */
	public float getAverageDelay();
	
	/**
	 * Returns the container capacity. 
	 * The number of the clients which can be connected at the same time. 
	 * -1is unlimited
	 * @return the number of the container capacity servants.
	 */
	public int getMaxCapacity();
	
	/**
	 * Returns max delay time for processing message queue 
	 * @return float 최대 지연 시간(초)
	 */
	public float getMaxDelay();
	
	/**
	 * Returns message count in queue enabled to process 
	 * @return message count queue에 저장된 메시지 갯수
	 */
	public int getCountInQueue();
	
	/**
	 * Returns The number of the clients which can be filled in the container.
	 * @return the number of the maximum clients.
	 */
	public int getMaxServantNum();
	
	/**
	 * Returns the current number of the clients connected to the systems.
	 * @return servant의 갯수
	 */
	public int getServantNum();
	
	/**
	 * Returns the count of the total message count pushed in this container.
	 * @return the total message count pushed by this container.
	 */
	public long getPushCount();
	
	/**
	 * Returns the count of the reliability messages.
	 * @return reliability message 갯수
	 */
	public long getReliCount();
	
	/**
	 * Returns count of max message queue current.
	 * @return message queue 현재 사용량
	 */
	public int getQueueCurrentCount();
	
	/**
	 * Returns count of max message queue size.
	 * @return message queue 최대 사용량
	 */
	public int getQueueMaxSize();
	
	/**
	 * Returns average delay time for message in queue
	 * @return float message queue의 평균딜레이 시간 
	 */
	public float getQueueAverageDelay();
	
	/**
	 * Returns max delay time for message in queue
	 * @return float message queue의 최대딜레이 시간 
	 */
	public float getQueueMaxDelay();
	
	/**
	 * Returns current thread count
	 * @return thread size
	 */
	public int getThreadPoolCurrentSize();
	/**
	 * Returns the minimum size of the thread pool of sending thread.
	 * @return int set minimum sending thread pool size.
	 */
	public int getThreadPoolSetMinSize();
	/**
	 * Returns the maximum size of the thread pool of sending thread.
	 * @return int set maximum sending thread pool size.
	 */
	public int getThreadPoolSetMaxSize();

}
