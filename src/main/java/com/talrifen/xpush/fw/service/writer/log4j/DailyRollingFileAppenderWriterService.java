package com.talrifen.xpush.fw.service.writer.log4j;

import java.io.File;

// Adds a logPath property so the log file path can be configured without an absolute path.
// Related methods: setLogPath(String), getLogPath(), setLogFile(String)
public class DailyRollingFileAppenderWriterService extends jp.ossc.nimbus.service.writer.log4j.DailyRollingFileAppenderWriterService {
	private String logPath = "test.log";
	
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
	 * Uses the current logPath, so setLogPath must come first. The directory is created if it does
	 * not exist.
	 */
	public void setLogFile(String logFile) {
		String prePath;
		String fullLogPath;
		
		// "/opt/logs" and "D:\logs" count as absolute. A relative path falls back to "." when
		// neither property is set.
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
		// Example: "logs" and "daily.log" give "logs/daily.log" on Unix.
		if (!fullLogPath.endsWith("/")) {
			fullLogPath += System.getProperty("file.separator");
		}
		
		String fullLogFile = fullLogPath + logFile;
		
		super.setFile(fullLogFile);
	}
}
