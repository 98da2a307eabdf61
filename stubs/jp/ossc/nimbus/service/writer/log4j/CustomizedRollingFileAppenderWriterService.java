// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.service.writer.log4j;

import org.apache.log4j.FileAppender;
import org.apache.log4j.RollingFileAppender;

/**
 * File writer rolled over by size (log4j RollingFileAppender).
 */
public class CustomizedRollingFileAppenderWriterService extends Log4jAppenderWriterService {
    protected FileAppender newAppender() {
        RollingFileAppender a = new RollingFileAppender();
        a.setMaxFileSize("10MB");
        a.setMaxBackupIndex(1);
        return a;
    }
}
