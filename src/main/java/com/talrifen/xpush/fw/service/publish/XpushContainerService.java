/*
 * Exposes one publish container's live statistics as read-only attributes of a JMX standard MBean.
 * Every getter except getContainerName reads the current value from tobePublishContainerService,
 * stores it in the matching field and returns it. The fields therefore hold only the value of the
 * last read and are never read back on their own. Delay and throughput figures are turned into
 * grouped text with at most two decimals. tobePublishContainerService must be assigned before any
 * getter runs, or that getter throws NullPointerException.
 */
package com.talrifen.xpush.fw.service.publish;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class XpushContainerService implements XpushContainerServiceMBean {
    /**
     * Source of every statistic below. It is package-private and has no setter here, so it is
     * assigned from within the package.
     */
    TobePublishContainerService tobePublishContainerService;

    /**
     * Returned as stored; no getter here fills it from the container.
     */
    int containerName;
    int maxServantNum;
    int servantNum;
    float averageDelay;
    int countInQueue;
    float servantDelay;
    float tps;
    float maxDelay;
    String servantName;
    int state;
    String stateString;
    int poolCoreSize;
    int poolMaxSize;
    int currentPoolSize;
    long poolKeepAliveTime;
    long pushed;
    int maxCapacity;
    int maxThresholdSize;
    long queueCount;

    @Override
    public long getPushed() {
        this.pushed = tobePublishContainerService.getPublishCount();
        return pushed;
    }

    @Override
    public int getCurrentPoolSize() {
        this.currentPoolSize = tobePublishContainerService.getCurrentPoolSize();
        return currentPoolSize;
    }

    @Override
    public int getContainerName() {
        return containerName;
    }

    @Override
    public int getMaxServantNum() {
        // Read straight from the container's field rather than through a getter, so it shows
        // whatever the container last wrote there.
        this.maxServantNum = tobePublishContainerService.maxServantNum;
        return maxServantNum;
    }

    @Override
    public int getServantNum() {
        this.servantNum = tobePublishContainerService.servantNum;
        return servantNum;
    }

    @Override
    public String getAverageDelay() {
        this.averageDelay = tobePublishContainerService.getAverageDelay();

        // Because the format is built on each call, no DecimalFormat instance, which is not
        // thread-safe, is shared between concurrent reads. The pattern groups thousands and keeps
        // up to two fraction digits, so 1234.567 reads 1,234.57 in an English locale.
        NumberFormat delayFormat = new DecimalFormat("###,###.##");

        return delayFormat.format(averageDelay);
    }

    @Override
    public int getCountInQueue() {
        this.countInQueue = tobePublishContainerService.getCountInQueue();

        return countInQueue;
    }

    @Override
    public int getMaxCapacity() {
        this.maxCapacity = tobePublishContainerService.getMaxCapacity();

        return maxCapacity;
    }

    @Override
    public long getQueueCount() {
        this.queueCount = tobePublishContainerService.getCount();

        return queueCount;
    }

    @Override
    public float getServantDelay() {
        // Unlike the other delay figures, this one is returned as a raw float, not as formatted
        // text.
        this.servantDelay = tobePublishContainerService.getServantDelay();

        return servantDelay;
    }

    @Override
    public String getTps() {
        this.tps = tobePublishContainerService.getPushTps();
        // Same two-decimal grouped pattern as getAverageDelay.
        NumberFormat delayFormat = new DecimalFormat("###,###.##");

        return delayFormat.format(tps);
    }

    @Override
    public String getMaxDelay() {
        this.maxDelay = tobePublishContainerService.getMaxDelay();
        // Same two-decimal grouped pattern as getAverageDelay.
        NumberFormat delayFormat = new DecimalFormat("###,###.##");

        return delayFormat.format(maxDelay);
    }

    @Override
    public String getServantName() {
        this.servantName = tobePublishContainerService.getServiceName();
        return servantName;
    }

    @Override
    public int getState() {
        this.state = tobePublishContainerService.getState();
        return state;
    }

    @Override
    public String getStateString() {
        this.stateString = tobePublishContainerService.getStateString();
        return stateString;
    }

    @Override
    public int getPoolCoreSize() {
        this.poolCoreSize = tobePublishContainerService.getThreadPoolCoreSize();
        return poolCoreSize;
    }

    @Override
    public int getPoolMaxSize() {
        this.poolMaxSize = tobePublishContainerService.getThreadPoolMaxSize();
        return poolMaxSize;
    }

    @Override
    public long getPoolKeepAliveTime() {
        this.poolKeepAliveTime = tobePublishContainerService.getThreadPoolKeepAliveTime();
        return poolKeepAliveTime;
    }

}
