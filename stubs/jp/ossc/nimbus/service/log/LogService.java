// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.service.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.message.MessageRecordFactoryService;
import jp.ossc.nimbus.service.writer.WritableRecord;

/**
 * The log: each record goes to the categories (CategoryServiceNames) whose priority range holds
 * its priority, or to standard output when none is set.
 * A message code's priority comes from its first letter: D debug, W warning, E error, F fatal,
 * anything else information.
 */
public class LogService extends ServiceBase implements Logger {
    public static final int DEBUG = 0;
    public static final int INFORMATION = 50;
    public static final int WARNING = 100;
    public static final int ERROR = 150;
    public static final int FATAL = 200;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SSS");

    private volatile boolean debugEnabled;
    private volatile boolean infoEnabled = true;
    private volatile boolean warnEnabled = true;
    private volatile boolean errorEnabled = true;
    private volatile boolean fatalEnabled = true;
    private ServiceName[] categoryServiceNames;
    private volatile List<SimpleCategoryService> categories = Collections.emptyList();

    public void setCategoryServiceNames(ServiceName[] names) {
        categoryServiceNames = names;
    }

    public ServiceName[] getCategoryServiceNames() {
        return categoryServiceNames;
    }

    public void startService() throws Exception {
        List<SimpleCategoryService> list = new ArrayList<SimpleCategoryService>();
        if (categoryServiceNames != null) {
            for (ServiceName n : categoryServiceNames) {
                Object o = ServiceManagerFactory.getServiceObject(n);
                if (!(o instanceof SimpleCategoryService)) {
                    throw new IllegalArgumentException("Not a category service: " + n);
                }
                list.add((SimpleCategoryService) o);
            }
        }
        categories = list;
    }

    public void stopService() throws Exception {
        categories = Collections.emptyList();
    }

    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setInfoEnabled(boolean enabled) {
        infoEnabled = enabled;
    }

    public boolean isInfoEnabled() {
        return infoEnabled;
    }

    public void setWarnEnabled(boolean enabled) {
        warnEnabled = enabled;
    }

    public boolean isWarnEnabled() {
        return warnEnabled;
    }

    public void setErrorEnabled(boolean enabled) {
        errorEnabled = enabled;
    }

    public boolean isErrorEnabled() {
        return errorEnabled;
    }

    public void setFatalEnabled(boolean enabled) {
        fatalEnabled = enabled;
    }

    public boolean isFatalEnabled() {
        return fatalEnabled;
    }

    public boolean isDebugWrite() {
        return debugEnabled;
    }

    private boolean isEnabled(int priority) {
        return priority >= FATAL ? fatalEnabled : priority >= ERROR ? errorEnabled
                : priority >= WARNING ? warnEnabled : priority >= INFORMATION ? infoEnabled : debugEnabled;
    }

    private static int priorityOf(String code) {
        char c = code == null || code.length() == 0 ? 'I' : Character.toUpperCase(code.charAt(0));
        return c == 'D' ? DEBUG : c == 'W' ? WARNING : c == 'E' ? ERROR : c == 'F' ? FATAL : INFORMATION;
    }

    public boolean isWrite(String code) {
        return isEnabled(priorityOf(code));
    }

    /** Writes the code's message (from the system message record factory if it knows it). */
    public void write(Locale locale, String code, Object embed) {
        // The locale argument is ignored in this stub, which looks the code up in one locale-free
        // format table, unlike Nimbus, whose message records can give a different text for each
        // locale.
        if (!isWrite(code)) {
            return;
        }
        Object f = ServiceManagerFactory.getServiceObject(getSystemMessageRecordFactoryServiceName());
        String msg = f instanceof MessageRecordFactoryService
                ? ((MessageRecordFactoryService) f).findMessage(code, embed) : null;
        if (msg == null) {
            msg = code + (embed == null ? "" : " " + (embed instanceof Object[]
                    ? java.util.Arrays.toString((Object[]) embed) : embed));
        }
        write(priorityOf(code), msg, null);
    }

    public void debug(String msg, Throwable t) {
        if (debugEnabled) {
            write(DEBUG, msg, t);
        }
    }

    public void info(String msg, Throwable t) {
        if (infoEnabled) {
            write(INFORMATION, msg, t);
        }
    }

    public void warn(String msg, Throwable t) {
        if (warnEnabled) {
            write(WARNING, msg, t);
        }
    }

    public void error(String msg, Throwable t) {
        if (errorEnabled) {
            write(ERROR, msg, t);
        }
    }

    private void write(int priority, String msg, Throwable t) {
        String level = priority >= FATAL ? "FATAL" : priority >= ERROR ? "ERROR"
                : priority >= WARNING ? "WARN" : priority >= INFORMATION ? "INFO" : "DEBUG";
        StringBuilder b = new StringBuilder();
        b.append(LocalDateTime.now().format(TIME)).append(' ').append(level).append(" [")
                .append(Thread.currentThread().getName()).append("] ").append(msg);
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            b.append(System.lineSeparator()).append(sw.toString().trim());
        }
        WritableRecord rec = new WritableRecord(b.toString());
        List<SimpleCategoryService> cs = categories;
        if (cs.isEmpty()) {
            System.out.println(rec);
        }
        for (SimpleCategoryService c : cs) {
            c.write(priority, rec);
        }
    }
}
