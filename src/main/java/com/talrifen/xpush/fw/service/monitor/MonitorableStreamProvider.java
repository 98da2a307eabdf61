/*
 * Declares a source that hands a MonitorableStream to its callers.
 */
package com.talrifen.xpush.fw.service.monitor;

import com.talrifen.xpush.service.monitor.MonitorableStream;

public interface MonitorableStreamProvider {
    public MonitorableStream getMonitorableStream();

}
