// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.service.writer.log4j;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.service.writer.MessageWriter;
import jp.ossc.nimbus.service.writer.WritableRecord;

/**
 * Writes each record as one line through a log4j 1.2 file appender, built in preStartService.
 */
public abstract class Log4jAppenderWriterService extends ServiceBase implements MessageWriter {
    private String file;
    private boolean immediateFlush = true;
    private volatile FileAppender appender;

    protected abstract FileAppender newAppender();

    public void setFile(String file) {
        this.file = file;
    }

    public void setImmediateFlush(boolean immediateFlush) {
        this.immediateFlush = immediateFlush;
    }

    protected void preStartService() throws Exception {
        if (file == null) {
            throw new IllegalArgumentException("File must be specified");
        }
        File f = new File(file);
        if (f.getAbsoluteFile().getParentFile() != null) {
            f.getAbsoluteFile().getParentFile().mkdirs();
        }
        // fails here, not silently inside log4j, when the file cannot be written
        new FileOutputStream(f, true).close();
        FileAppender a = newAppender();
        a.setName(String.valueOf(getServiceNameObject()));
        a.setLayout(new PatternLayout("%m%n"));
        a.setFile(file);
        a.setAppend(true);
        a.setImmediateFlush(immediateFlush);
        a.activateOptions();
        appender = a;
    }

    public void stopService() throws Exception {
        FileAppender a = appender;
        appender = null;
        if (a != null) {
            a.close();
        }
    }

    public void write(WritableRecord rec) {
        FileAppender a = appender;
        if (a != null) {
            a.doAppend(new LoggingEvent(Logger.class.getName(), Logger.getLogger(getClass()), Level.INFO,
                    String.valueOf(rec), null));
        }
    }
}
