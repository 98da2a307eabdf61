/*
 * Adapts the slf4j Logger API onto a Nimbus LogService. Every public method maps its slf4j level
 * to one of four private codes and checks that level on the service. Only then does it build the
 * message: verbatim with an optional throwable, or through slf4j's MessageFormatter for {}
 * placeholders. The two private log overloads and format are the only paths to the service.
 */
package com.talrifen.xpush.slf4j;

import jp.ossc.nimbus.service.log.LogService;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * An slf4j logger that writes through the "Log" service. Trace goes out as debug.
 */
public class NimbusLoggerAdapter extends MarkerIgnoringBase {
	private static final long serialVersionUID = 1L;

	/**
	 * Private codes only; trace reuses DEBUG, and every switch below treats any code other than
	 * DEBUG, INFO or WARN as ERROR.
	 */
	private static final int DEBUG = 0;
	private static final int INFO = 1;
	private static final int WARN = 2;
	private static final int ERROR = 3;

	private final LogService logService;

	public NimbusLoggerAdapter(LogService logService) {
		this.logService = logService;
		// Every logger writes to the one log service, so it carries the service's name.
		this.name = String.valueOf(logService.getServiceNameObject());
	}

	private boolean isEnabled(int level) {
		switch (level) {
		case DEBUG:
			return logService.isDebugEnabled();
		case INFO:
			return logService.isInfoEnabled();
		case WARN:
			return logService.isWarnEnabled();
		default:
			return logService.isErrorEnabled();
		}
	}

	/**
	 * The throwable may be null, for plain messages or when formatting found none, and is passed
	 * to the service as is.
	 */
	private void log(int level, FormattingTuple tuple) {
		String msg = tuple.getMessage();
		Throwable t = tuple.getThrowable();
		switch (level) {
		case DEBUG:
			logService.debug(msg, t);
			break;
		case INFO:
			logService.info(msg, t);
			break;
		case WARN:
			logService.warn(msg, t);
			break;
		default:
			logService.error(msg, t);
			break;
		}
	}

	/**
	 * No placeholder substitution here: a message containing {} is logged literally, as slf4j's
	 * single-string overloads expect.
	 */
	private void log(int level, String msg, Throwable t) {
		if (isEnabled(level)) {
			log(level, new FormattingTuple(msg, null, t));
		}
	}

	/**
	 * Formatting happens only after the level check, so disabled levels cost no string building.
	 * If the last argument is a Throwable that no placeholder uses, arrayFormat makes it the
	 * tuple's throwable: debug("x={}", 5, e) logs x=5 with e attached.
	 */
	private void format(int level, String format, Object... args) {
		if (isEnabled(level)) {
			log(level, MessageFormatter.arrayFormat(format, args));
		}
	}

	/**
	 * Trace has no level of its own here, so trace output appears whenever debug is enabled.
	 */
	public boolean isTraceEnabled() { return isEnabled(DEBUG); }
	public void trace(String msg) { log(DEBUG, msg, null); }
	/**
	 * The one- and two-argument forms are packed into an array by format's varargs; the Object...
	 * form passes its array straight through.
	 */
	public void trace(String format, Object arg) { format(DEBUG, format, arg); }
	public void trace(String format, Object arg1, Object arg2) { format(DEBUG, format, arg1, arg2); }
	public void trace(String format, Object... args) { format(DEBUG, format, args); }
	public void trace(String msg, Throwable t) { log(DEBUG, msg, t); }

	public boolean isDebugEnabled() { return isEnabled(DEBUG); }
	public void debug(String msg) { log(DEBUG, msg, null); }
	public void debug(String format, Object arg) { format(DEBUG, format, arg); }
	public void debug(String format, Object arg1, Object arg2) { format(DEBUG, format, arg1, arg2); }
	public void debug(String format, Object... args) { format(DEBUG, format, args); }
	public void debug(String msg, Throwable t) { log(DEBUG, msg, t); }

	public boolean isInfoEnabled() { return isEnabled(INFO); }
	public void info(String msg) { log(INFO, msg, null); }
	public void info(String format, Object arg) { format(INFO, format, arg); }
	public void info(String format, Object arg1, Object arg2) { format(INFO, format, arg1, arg2); }
	public void info(String format, Object... args) { format(INFO, format, args); }
	public void info(String msg, Throwable t) { log(INFO, msg, t); }

	public boolean isWarnEnabled() { return isEnabled(WARN); }
	public void warn(String msg) { log(WARN, msg, null); }
	public void warn(String format, Object arg) { format(WARN, format, arg); }
	public void warn(String format, Object arg1, Object arg2) { format(WARN, format, arg1, arg2); }
	public void warn(String format, Object... args) { format(WARN, format, args); }
	public void warn(String msg, Throwable t) { log(WARN, msg, t); }

	public boolean isErrorEnabled() { return isEnabled(ERROR); }
	public void error(String msg) { log(ERROR, msg, null); }
	public void error(String format, Object arg) { format(ERROR, format, arg); }
	public void error(String format, Object arg1, Object arg2) { format(ERROR, format, arg1, arg2); }
	public void error(String format, Object... args) { format(ERROR, format, args); }
	public void error(String msg, Throwable t) { log(ERROR, msg, t); }
}
