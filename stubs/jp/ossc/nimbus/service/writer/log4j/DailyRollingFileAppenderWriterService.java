// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.service.writer.log4j;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;

/**
 * File writer rolled over by date (log4j DailyRollingFileAppender).
 */
public class DailyRollingFileAppenderWriterService extends Log4jAppenderWriterService {
    protected FileAppender newAppender() {
        DailyRollingFileAppender a = new DailyRollingFileAppender();
        a.setDatePattern("'.'yyyy-MM-dd");
        return a;
    }
}
