/*
 * Read-only management view of the FCM notifier: configured API key, retries, failover and badge
 * settings, send counters with overflow flags, queue sizes and provider thread-pool counts. It
 * declares getters only, so nothing can be changed through it.
 */
package com.talrifen.xpush.service.notification;

public interface GcmNotifierServiceMBean {
	public String getApikey();

	public int getRetries();

	public boolean getSettingFailOver();
	
	public boolean getBadge();
	
	public long getSuccessCount();

	public long getFailureCount();

	public long getCanonicalCount();

	public long getTotalSendCount();

	public int getGcmProviderThreadPoolCount();

	public int getSettingMaxCapacity();

	public int getSettingProviderThreadPoolCount();

	public int getCurrentQueueSize();

	public int getCurrentActiveProviderThreadPoolCount();

	public int getCurrentMaxProviderThreadPoolCount();

	/**
	 * Overflow flags pair with the success, failure and canonical counts, one flag per count.
	 */
	public boolean getSucessCountOverflow();

	public boolean getFailureCountOverflow();

	public boolean getCanonicalCountOverflow();
}
