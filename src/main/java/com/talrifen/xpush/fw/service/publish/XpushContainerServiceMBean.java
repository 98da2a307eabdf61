/*
 * Management interface for one container's statistics. Under the JMX standard MBean naming rule,
 * each getter becomes a read-only attribute of XpushContainerService. The delay and throughput
 * attributes are text, not numbers.
 */
package com.talrifen.xpush.fw.service.publish;

public interface XpushContainerServiceMBean {
    public long getPushed();
    public int getContainerName();
    public int getMaxServantNum();
    public int getServantNum();
    public String getAverageDelay();
    public int getCountInQueue();
    public float getServantDelay();
    public String getTps();
    public String getMaxDelay();
    public String getServantName();
    public int getState();
    public String getStateString();
    public int getPoolCoreSize();
    public int getPoolMaxSize();
    public long getPoolKeepAliveTime();
    public int getCurrentPoolSize();
    public int getMaxCapacity();
    public long getQueueCount();

}
