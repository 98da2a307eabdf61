/*
 * Holds the latest sampled figures as preformatted text, except the process id, which is a long.
 * There is one volatile field per figure, and each setter writes one field alone, so a reader sees
 * each value as last written, but several fields read together may come from two different
 * samples.
 */
package com.talrifen.xpush.service.monitor;

/**
 * Latest system, process and network figures, written by SystemMonitorHandler and read by
 * SystemMonitorService. Fields are volatile because the two run on different threads.
 */
public class SystemMonitorData {

    /**
     * CPU shares as text with one decimal, such as "12.3", taken over the last sampling interval.
     */
    private volatile String cpuUser;
    private volatile String cpuSys;
    private volatile String cpuIdle;

    /**
     * Memory and swap amounts are kB counts with a "k" suffix, such as "16318412k". Used is total
     * minus free.
     */
    private volatile String memoryTotal;
    private volatile String memoryUsed;
    private volatile String memroyFree;

    private volatile String swapTotal;
    private volatile String swapUsed;
    private volatile String swapFree;

    private volatile String processName;
    /**
     * A volatile long, so reads and writes of it are atomic even though it is 64 bits wide. It is
     * set once, when the handler is constructed.
     */
    private volatile long processPid;
    private volatile String processSize;
    private volatile String processRss;
    private volatile String processCpu;

    /**
     * Byte totals summed over all interfaces, as decimal text without a unit.
     */
    private volatile String totalrx;
    private volatile String totaltx;

    public String getCpuUser() {
        return cpuUser;
    }

    public void setCpuUser(String cpuUser) {
        this.cpuUser = cpuUser;
    }

    public String getCpuSys() {
        return cpuSys;
    }

    public void setCpuSys(String cpuSys) {
        this.cpuSys = cpuSys;
    }

    public String getCpuIdle() {
        return cpuIdle;
    }

    public void setCpuIdle(String cpuIdle) {
        this.cpuIdle = cpuIdle;
    }

    public String getMemoryTotal() {
        return memoryTotal;
    }

    public void setMemoryTotal(String memoryTotal) {
        this.memoryTotal = memoryTotal;
    }

    public String getMemoryUsed() {
        return memoryUsed;
    }

    public void setMemoryUsed(String memoryUsed) {
        this.memoryUsed = memoryUsed;
    }

    // Spelling kept as SystemMonitorService calls it.
    public String getMemroyFree() {
        return memroyFree;
    }

    public void setMemroyFree(String memroyFree) {
        this.memroyFree = memroyFree;
    }

    public String getSwapTotal() {
        return swapTotal;
    }

    public void setSwapTotal(String swapTotal) {
        this.swapTotal = swapTotal;
    }

    public String getSwapUsed() {
        return swapUsed;
    }

    public void setSwapUsed(String swapUsed) {
        this.swapUsed = swapUsed;
    }

    public String getSwapFree() {
        return swapFree;
    }

    public void setSwapFree(String swapFree) {
        this.swapFree = swapFree;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public long getProcessPid() {
        return processPid;
    }

    public void setProcessPid(long processPid) {
        this.processPid = processPid;
    }

    public String getProcessSize() {
        return processSize;
    }

    public void setProcessSize(String processSize) {
        this.processSize = processSize;
    }

    public String getProcessRss() {
        return processRss;
    }

    public void setProcessRss(String processRss) {
        this.processRss = processRss;
    }

    public String getProcessCpu() {
        return processCpu;
    }

    public void setProcessCpu(String processCpu) {
        this.processCpu = processCpu;
    }

    public String getTotalrx() {
        return totalrx;
    }

    public void setTotalrx(String totalrx) {
        this.totalrx = totalrx;
    }

    public String getTotaltx() {
        return totaltx;
    }

    public void setTotaltx(String totaltx) {
        this.totaltx = totaltx;
    }
}
