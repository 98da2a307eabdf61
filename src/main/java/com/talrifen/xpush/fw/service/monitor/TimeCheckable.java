/*
 * Declares start and finish calls around a timed span, plus the time they measured.
 */
package com.talrifen.xpush.fw.service.monitor;

public interface TimeCheckable {
    public void startTimeCheck();
    public void finishTimeCheck();
    public long getCheckedTime();

}
