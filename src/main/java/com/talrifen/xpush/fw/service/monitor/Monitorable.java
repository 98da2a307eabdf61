/*
 * Declares a target that can register with a Monitor, report its status at a chosen detail level,
 * and reset that status.
 */
package com.talrifen.xpush.fw.service.monitor;

public interface Monitorable {
    public void acceptMonitorer(Monitor mon);
    public String getMonitorTargetName();
    public StringBuffer getMonitorReport(int detail);
    public void resetMonitorStatus();
    public void setMonitorTargetName(String targetName);
    public int getMonitorReportOrder();
    
    /**
     * Detail levels for getMonitorReport: BASE is 0 and DETAIL is 1.
     */
    public static class DETAIL_LEVEL {
        public static final int BASE = 0;
        public static final int DETAIL = 1;
    }
}
