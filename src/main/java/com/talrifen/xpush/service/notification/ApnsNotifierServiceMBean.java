/*
 * JMX management interface listing read-only attributes for an APNs notifier service: keystore
 * path, retry setting, send counters with their overflow flags, thread pool sizes and queue size.
 */
package com.talrifen.xpush.service.notification;

/**
 * ApnsNotifier Service MBean.
 * 
 */
public interface ApnsNotifierServiceMBean {

	/**
	 * Gets the keystore path
	 */
	public String getKeystorePath();
	
	public int getRetries();
	
	public long getSuccessCount();
	
	public long getFailureCount();

	public long getTotalSendCount();
	
	public int getApnsProviderThreadPoolCount();
	
	public int getApnsProviderLogicalThreadPoolCount();
	
	public int getSettingMaxCapacity();
	
	public int getSettingProviderThreadPoolCount();
	
	public int getCurrentQueueSize();
	
	public int getCurrentActiveProviderThreadPoolCount();
	
	public int getCurrentMaxProviderThreadPoolCount();
	
	/**
	 * Exposed as boolean attributes alongside the long success and failure counters above.
	 */
	public boolean getSucessCountOverflow();
	
	public boolean getFailureCountOverflow();
}
