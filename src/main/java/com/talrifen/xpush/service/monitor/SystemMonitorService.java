/*
 * Exposes JVM and host readings over JMX through the SystemMonitorServiceMBean interface. Heap
 * figures are read live from Runtime on every call, and the two home paths come from system
 * properties. CPU, system memory, swap, process and network figures are passed through unchanged
 * from the SystemMonitorData given to the constructor. Nothing is cached here, and the only value
 * computed is one subtraction.
 */
package com.talrifen.xpush.service.monitor;

public class SystemMonitorService implements SystemMonitorServiceMBean{
    
    /**
     * Every CPU, system memory, swap, process and network getter reads from this field. It stays
     * null with the no-argument constructor, so those getters throw NullPointerException unless
     * the instance was built with a SystemMonitorData.
     */
    SystemMonitorData systemMonitorData = null;
    
    @Override
    public long getMemoryMaxHeap() {
        return Runtime.getRuntime().maxMemory();
    }

    @Override
    public long getMemoryCommittedHeap() {
        return Runtime.getRuntime().totalMemory();
    }

    @Override
    public long getMemoryFreeHeap() {
        return Runtime.getRuntime().freeMemory();
    }

    @Override
    public long getMemoryUsedHeap() {
        // Heap bytes in use right now, computed as committed minus free. For example, 512 MB
        // committed and 200 MB free gives 312 MB; heap not yet committed up to getMemoryMaxHeap is
        // not counted.
        return getMemoryCommittedHeap() - getMemoryFreeHeap();
    }

    @Override
    public String getJavaHome() {
        return System.getProperty("java.home");
    }
    
    @Override
    public String getXpushHome() {
        // Read from the xpush.home system property, so it returns null when the JVM was started
        // without that property set.
        return System.getProperty("xpush.home");
    }
    
    
    public SystemMonitorService(){
        
    }
    
    public SystemMonitorService(SystemMonitorData systemMonitorData) {
        this.systemMonitorData = systemMonitorData;
    }


    @Override
    public String getCpuUser() {
        return systemMonitorData.getCpuUser();
    }

    @Override
    public String getCpuSys() {
        return systemMonitorData.getCpuSys();
    }

    @Override
    public String getCpuIdle() {
        return systemMonitorData.getCpuIdle();
    }

    @Override
    public String getSystemMemoryTotal() {
        return systemMonitorData.getMemoryTotal();
    }

    @Override
    public String getSystemMemoryUsed() {
        return systemMonitorData.getMemoryUsed();
    }

    @Override
    public String getSystemMemroyFree() {
        return systemMonitorData.getMemroyFree();
    }

    @Override
    public String getSystemSwapTotal() {
        return systemMonitorData.getSwapTotal();
    }

    @Override
    public String getSystemSwapUsed() {
        return systemMonitorData.getSwapUsed();
    }

    @Override
    public String getSystemSwapFree() {
        return systemMonitorData.getSwapFree();
    }

    @Override
    public String getProcessName() {
        return systemMonitorData.getProcessName();
    }

    @Override
    public long getProcessPid() {
        return systemMonitorData.getProcessPid();
    }

    @Override
    public String getProcessSize() {
        return systemMonitorData.getProcessSize();
    }

    @Override
    public String getProcessRss() {
        return systemMonitorData.getProcessRss();
    }

    @Override
    public String getProcessCpu() {
        return systemMonitorData.getProcessCpu();
    }

    @Override
    public String getSystemNetworkTotalrx() {
        return systemMonitorData.getTotalrx();
    }

    @Override
    public String getSystemNetworkTotaltx() {
        return systemMonitorData.getTotaltx();
    }
    

}
