/*
 * Declares a collector that takes Monitorable targets and produces a report string.
 */
package com.talrifen.xpush.fw.service.monitor;

public interface Monitor {
    public void registerMonitorable(Monitorable monitorable);
    public String getMonitorReport();

}
