package com.talrifen.xpush.fw.service.writer.log4j;

import java.io.File;

// Adds a logPath property so the log file path can be configured without an absolute path.
// Related methods: setLogPath(String), getLogPath(), setLogFile(String)
public class CustomizedRollingFileAppenderWriterService extends jp.ossc.nimbus.service.writer.log4j.CustomizedRollingFileAppenderWriterService {
	private String logPath = "test.log";
	
	/**
	 * Makes each write flush to the file instead of staying buffered.
	 */
	@Override
	public void preStartService() throws Exception {
		super.setImmediateFlush(true); // for immediate flush
		super.preStartService();
	}
	
	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}
	
	public String getLogPath() {
		return logPath;
	}
	
	/**
	 * Call setLogPath first: logPath is read here, treated as a directory and created when absent.
	 */
	public void setLogFile(String logFile) {
		String prePath;
		String fullLogPath;
		
		// Absolute when it starts with "/" or has ":\" at index 1, as in "C:\logs". Anything else
		// is resolved under a base directory, with "." as the last resort.
		if (logPath.startsWith("/") || logPath.startsWith(":\\", 1)) {
			fullLogPath = logPath;
		} else {
			// xpush.home이 설정되어 있지 않으면 user.dir 설정
			prePath = System.getProperty("xpush.home");
			if (prePath == null) {
				prePath = System.getProperty("user.dir");
			}
			if (prePath == null) {
				prePath = ".";
			}
			fullLogPath = prePath + System.getProperty("file.separator") + logPath;
		}
		
		File logPathFile = new File(fullLogPath);
		if (!logPathFile.exists()) {
			logPathFile.mkdirs();
		}
		// Example: "/var/log/xpush" and "push.log" give "/var/log/xpush/push.log".
		if (!fullLogPath.endsWith("/")) {
			fullLogPath += System.getProperty("file.separator");
		}
		String fullLogFile = fullLogPath + logFile;
		super.setFile(fullLogFile);
	}
}
