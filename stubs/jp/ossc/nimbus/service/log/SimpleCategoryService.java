// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.service.log;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.service.writer.MessageWriter;
import jp.ossc.nimbus.service.writer.WritableRecord;

/**
 * A log category: passes records whose priority lies in its range to its writer.
 */
public class SimpleCategoryService extends ServiceBase {
    private volatile MessageWriter writer;
    private int minPriority = 0;
    private int maxPriority = Integer.MAX_VALUE;

    public void setMessageWriterService(MessageWriter writer) {
        this.writer = writer;
    }

    public MessageWriter getMessageWriterService() {
        return writer;
    }

    /** "min:max", both inclusive, e.g. "0:49". */
    public void setPriorityRange(String range) {
        int i = range.indexOf(':');
        if (i < 0) {
            throw new IllegalArgumentException("Not \"min:max\": " + range);
        }
        minPriority = Integer.parseInt(range.substring(0, i).trim());
        maxPriority = Integer.parseInt(range.substring(i + 1).trim());
    }

    public String getPriorityRange() {
        return minPriority + ":" + maxPriority;
    }

    public boolean isValidPriority(int priority) {
        return priority >= minPriority && priority <= maxPriority;
    }

    public void write(int priority, WritableRecord rec) {
        MessageWriter w = writer;
        if (w != null && isValidPriority(priority)) {
            w.write(rec);
        }
    }
}
