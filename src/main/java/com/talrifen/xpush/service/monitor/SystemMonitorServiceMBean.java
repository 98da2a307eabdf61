/*
 * Standard JMX management interface for SystemMonitorService. Because the class name plus the
 * MBean suffix matches this interface, an MBean server exposes each getter as a read-only
 * attribute: heap sizes and the pid as longs, the rest as strings.
 */
package com.talrifen.xpush.service.monitor;

public interface SystemMonitorServiceMBean {

    long getMemoryMaxHeap();
    long getMemoryCommittedHeap();
    long getMemoryFreeHeap();
    long getMemoryUsedHeap();
    
    String getJavaHome();
    String getXpushHome();
 
    String getCpuUser();
    String getCpuSys();
    String getCpuIdle();

    String getSystemMemoryTotal();
    String getSystemMemoryUsed();
    String getSystemMemroyFree();

    String getSystemSwapTotal();
    String getSystemSwapUsed();
    String getSystemSwapFree();
    
    String getProcessName();
    long getProcessPid();
    String getProcessSize();
    String getProcessRss();
    String getProcessCpu();
    
    String getSystemNetworkTotalrx();
    String getSystemNetworkTotaltx();
    
}
