/*
 * Console writer that prints each record as the Nimbus ConsoleWriterService does, then copies the
 * record's text into a MonitorableStream that callers reach through MonitorableStreamProvider.
 */
package com.talrifen.xpush.fw.service.writer;

import com.talrifen.xpush.fw.service.monitor.MonitorableStreamProvider;
import com.talrifen.xpush.service.monitor.MonitorableStream;

import jp.ossc.nimbus.service.writer.ConsoleWriterService;
import jp.ossc.nimbus.service.writer.WritableRecord;

public class MonitorableConsoleWriterService extends ConsoleWriterService
		implements MonitorableStreamProvider {
    
    /**
     * Created once per instance and never reassigned, so getMonitorableStream never returns null.
     */
    private MonitorableStream monitorableStream = new MonitorableStream();
    
    @Override
    public void write(WritableRecord rec) {
        super.write(rec);
        // Runs after the console write, so if super.write throws, the record is not copied to the
        // stream.
        monitorableStream.println(new StringBuffer(rec.toString()));
    }
    
    @Override
    public MonitorableStream getMonitorableStream() {
        return monitorableStream;
    }
}
