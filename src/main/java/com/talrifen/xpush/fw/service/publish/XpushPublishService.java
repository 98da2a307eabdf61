/*
 * Publishes process-wide push statistics as a JMX standard MBean. It sums per-container figures
 * over tobepublisherService's container list, reads the main queue and its status collector, and
 * reports JVM heap figures from Runtime. Each getter recomputes its value on every call, stores it
 * in its field and returns it. tobepublisherService must be assigned before any read that uses it.
 */
package com.talrifen.xpush.fw.service.publish;

import java.util.Date;

import jp.ossc.nimbus.core.ServiceManagerFactory;

public class XpushPublishService implements XpushPublishServiceMBean {
    Date timeStart;
    Date timeReset;
    Date timeCurrent;
    long memoryMax;
    long memoryTotalHeap;
    long memoryFreeHeap;
    long memoryUsedHeap;
    int mainCountInQueue;
    float mainQueueAverageMessageInQueue;
    float mainQueueWaitingRatio;
    int xpushContainerCount;
    int xpushServantCount;
    int totalClientCount;
    long totalPushedCount;
    boolean xpushReload;

    TobePublisherService tobepublisherService;

    @Override
    public int getTotalClientCount() {
        // Reset first because the field still holds the previous sum.
        this.totalClientCount = 0;

        // The loop bound is containerNum, re-read on every pass through getXpushContainerCount.
        // containerList must hold at least that many entries, or get(i) throws
        // IndexOutOfBoundsException. With containerNum 0 the total is 0.
        for (int i = 0; i < getXpushContainerCount(); i++) {
            totalClientCount += tobepublisherService.containerList.get(i).getServantNum();
        }

        return totalClientCount;
    }

    @Override
    public long getTotalPushedCount() {
        this.totalPushedCount = 0;

        for (int i = 0; i < getXpushContainerCount(); i++) {
            // Every container counted must be a MonitorablePublishContainer, or the cast throws
            // ClassCastException.
            totalPushedCount += ((MonitorablePublishContainer) tobepublisherService.containerList.get(i)).getPublishCount();
        }

        return totalPushedCount;
    }

    @Override
    public Date getTimeStart() {
        this.timeStart = tobepublisherService.getStartDate();

        return timeStart;
    }

    @Override
    public Date getTimeReset() {
        this.timeReset = tobepublisherService.getStatusResetDate();

        return timeReset;
    }

    @Override
    public Date getTimeCurrent() {
        // A fresh Date on each call, so it is the moment of the read.
        this.timeCurrent = new Date();

        return timeCurrent;
    }

    @Override
    public long getMemoryMax() {
        this.memoryMax = Runtime.getRuntime().maxMemory();

        return memoryMax;
    }

    @Override
    public long getMemoryTotalHeap() {
        this.memoryTotalHeap = Runtime.getRuntime().totalMemory();

        return memoryTotalHeap;
    }

    @Override
    public long getMemoryFreeHeap() {
        this.memoryFreeHeap = Runtime.getRuntime().freeMemory();

        return memoryFreeHeap;
    }

    @Override
    public long getMemoryUsedHeap() {
        // The heap is read twice through Runtime and can change between the reads. For example,
        // 512 MB total and 200 MB free give 312 MB used.
        this.memoryUsedHeap = getMemoryTotalHeap() - getMemoryFreeHeap();

        return memoryUsedHeap;
    }

    @Override
    public int getMainCountInQueue() {
        this.mainCountInQueue = tobepublisherService.queues.getCountInQueue();

        return mainCountInQueue;
    }

    @Override
    public float getMainQueueAverageMessageInQueue() {
        TobePublisherService.QueueStatusCollector collector = tobepublisherService.getQueueStatusCollector();
        this.mainQueueAverageMessageInQueue = collector.getAverageCountInQueue();

        return mainQueueAverageMessageInQueue;
    }

    @Override
    public float getMainQueueWaitingRatio() {
        TobePublisherService.QueueStatusCollector collector = tobepublisherService.getQueueStatusCollector();
        // Scaled by 100 to a percentage, so a ratio of 0.25 reports 25.0.
        this.mainQueueWaitingRatio = collector.getWaitingRatio() * 100;

        return mainQueueWaitingRatio;
    }

    @Override
    public int getXpushContainerCount() {
        this.xpushContainerCount = tobepublisherService.containerNum;
        return xpushContainerCount;
    }

    @Override
    public int getXpushServantCount() {
        // Looks up the container factory service by name through ServiceManagerFactory and returns
        // that factory's getMaxServantNum. This is a configured figure, not a count of running
        // servants.
        this.xpushServantCount = ((TobePublishContainerFactoryService) ServiceManagerFactory.getServiceObject(tobepublisherService.getPublishContainerFactoryServiceName())).getMaxServantNum();
        return xpushServantCount;
    }
}
