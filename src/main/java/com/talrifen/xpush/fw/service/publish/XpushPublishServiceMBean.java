/*
 * Management interface for the process-wide publish statistics. Under the JMX standard MBean
 * naming rule, each getter becomes a read-only attribute of XpushPublishService. Memory figures
 * are in bytes, as Runtime reports them.
 */
package com.talrifen.xpush.fw.service.publish;

import java.util.Date;

public interface XpushPublishServiceMBean {
    public int getTotalClientCount();
    public long getTotalPushedCount();
    public Date getTimeStart();
    public Date getTimeReset();
    public Date getTimeCurrent();
    public long getMemoryMax();
    public long getMemoryTotalHeap();
    public long getMemoryFreeHeap();
    public long getMemoryUsedHeap();
    public int getMainCountInQueue();
    public float getMainQueueAverageMessageInQueue();
    public float getMainQueueWaitingRatio();
    public int getXpushContainerCount();
    public int getXpushServantCount();
}
