/*
 * Management interface that EtcService registers on the platform MBean server; it exposes the
 * configured capacity, pool sizing and processor class name alongside live queue, thread,
 * connection pool and failure figures.
 */
package com.talrifen.xpush.service.EtcService;

public interface EtcServiceMBean {
	
	public int getSettingMaxCapacity();
	
	public int getSettingHandlerThreadPoolCount();
	
	public int getSettingHandlerProcessingAtOnceCount();
	
	public String getSettingEtcInterfaceName();
	
	public int getCurrentQueueSize();
	
	public int getCurrentActiveThreadPoolCount();
	
	public int getCurrentMaxThreadPoolCount();
	
	public int getCurrentDbcpConnectionPoolActivecount();
	
	public int getCurrentDbcpConnectionPoolIdleCount();
	
	public int getCurrentDbcpConnectionPoolMaxCount();
	
	public long getCurrentFailCount();
	
	public boolean getCurrentIsFailOverflow();
}
