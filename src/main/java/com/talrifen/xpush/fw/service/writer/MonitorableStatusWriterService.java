/*
 * Periodically writes the push monitor status report to a daily-rolled file. startService looks up
 * the PushMonitorService by its configured name. If isRecord is set, startService then resolves
 * the file path in checkFolder and starts a Nimbus daemon running MonitorableStatusWriter. Each
 * cycle, provide sleeps recordingPeriod ms and builds a report from a parsed "show status"
 * command; consume passes that report to record. record renames yesterday's file and appends or
 * overwrites the new report. All settings must be in place before startService, because
 * checkFolder and the daemon read the fields directly.
 */
package com.talrifen.xpush.fw.service.writer;

import com.talrifen.xpush.service.monitor.PushMonitorCommand;
import com.talrifen.xpush.service.monitor.PushMonitorCommandFactory;
import com.talrifen.xpush.service.monitor.PushMonitorService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.daemon.Daemon;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

import org.apache.commons.io.FileUtils;

public class MonitorableStatusWriterService extends ServiceBase {
	private String logPath;
	private String logFile;
	/**
	 * Set only by checkFolder; record writes to this path, so checkFolder must have run before the
	 * first record call.
	 */
	private String fullLogFile;
	/**
	 * Milliseconds provide sleeps before each report, so the default of 5000 yields about one
	 * report every five seconds.
	 */
	private int recordingPeriod = 5000;
	/**
	 * Read by startService to decide whether the daemon runs, and again on every provide call, so
	 * clearing it later makes provide return null.
	 */
	private boolean isRecord = false;
	/**
	 * When false, record opens the file truncating, so it holds only the latest report.
	 */
	private boolean append = false;
	private String encoding;
	/**
	 * SimpleDateFormat pattern for the suffix added to the old file name at rollover; it must be
	 * set whenever a rollover can happen.
	 */
	private String datePattern;
	private boolean bufferedIO = false;
	private Daemon daemon;
	private ServiceName PushMonitorServiceName;
	private PushMonitorService pushMonitorService;

	@Override
	public void createService() throws Exception {
	}

	@Override
	public void startService() throws Exception {
		// The monitor service is resolved before the daemon starts, because provide calls
		// getMonitorReport on it in the first cycle.
		if(PushMonitorServiceName != null) {
			pushMonitorService = (PushMonitorService) ServiceManagerFactory.getServiceObject(PushMonitorServiceName);
		}
		
		if(isRecord){
		    checkFolder();
		    
		    // The daemon repeatedly calls provide and hands its result to consume, which writes
		    // it.
		    daemon = new Daemon(new MonitorableStatusWriter());
		    daemon.start();
		}
	}

	@Override
	public void destroyService() throws Exception {
	}

	@Override
	public void stopService() throws Exception {
	    // The daemon exists only when startService created it, so it is stopped whenever it
	    // exists.
	    if(daemon != null) {
	        daemon.stop();
	    }
	}
	
	/**
	 * Resolves the record file path and creates its folder if missing.
	 */
	public void checkFolder(){
        // logPath must be set before this runs, since startsWith is called on it directly.
        String prePath = logPath; 
        String fullLogPath = "";
        
        // absolute unix path or windows drive path (e.g. "C:\")
        if(prePath.startsWith("/") || prePath.startsWith(":\\", 1)){
            fullLogPath = prePath;
        }else{
            // For a relative logPath, the base directory is xpush.home, then user.dir, then ".".
            // For example, logPath "logs" with xpush.home "/opt/xpush" gives "/opt/xpush/logs".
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
        if(logPathFile.exists() == false){
            // mkdirs also creates any missing parent directories.
            logPathFile.mkdirs();
        }

        // Only a trailing "/" counts as already terminated; any other ending gets the platform
        // separator. For example, "/opt/xpush/logs" plus logFile "status.log" becomes
        // "/opt/xpush/logs/status.log".
        if (fullLogPath.endsWith("/") == false) {
            fullLogPath = fullLogPath + System.getProperty("file.separator");
        }
        fullLogFile = fullLogPath + logFile;
	}
	

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	public Boolean getIsRecord() {
		return isRecord;
	}

	/**
	 * These Boolean overloads write the same fields as setRecord and setAppend(boolean); a null
	 * argument throws on unboxing.
	 */
	public void setIsRecord(Boolean isRecord) {
		this.isRecord = isRecord;
	}

	public Boolean getAppend() {
		return append;
	}

	public void setAppend(Boolean append) {
		this.append = append;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isBufferedIO() {
		return bufferedIO;
	}

	public void setBufferedIO(boolean bufferedIO) {
		this.bufferedIO = bufferedIO;
	}

	public void setRecord(boolean isRecord) {
		this.isRecord = isRecord;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}

	public String getDatePattern() {
		return datePattern;
	}

	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
	}

	public ServiceName getPushMonitorServiceName() {
		return PushMonitorServiceName;
	}

	public void setPushMonitorServiceName(ServiceName pushMonitorServiceName) {
		PushMonitorServiceName = pushMonitorServiceName;
	}

	public int getRecordingPeriod() {
		return recordingPeriod;
	}

	public void setRecordingPeriod(int recordingPeriod) {
		this.recordingPeriod = recordingPeriod;
	}

	/**
	 * Daemon task: provide produces one status report per period and consume writes it to the
	 * record file. The lifecycle hooks do nothing except return true.
	 */
	class MonitorableStatusWriter implements DaemonRunnable {
		@Override
		public boolean onStart() {
			return true;
		}

		@Override
		public boolean onStop() {
			return true;
		}

		@Override
		public boolean onSuspend() {
			return true;
		}

		@Override
		public boolean onResume() {
			return true;
		}

		@Override
		public Object provide(DaemonControl ctrl) throws Throwable {
			// When recording is off, returns null at once without sleeping, and consume skips
			// null.
			if (isRecord) {
				Thread.sleep(recordingPeriod);

				String input = "show status";
				// The report is requested through the same command parser a monitor command would
				// go through, decoding the bytes with the configured encoding.
				PushMonitorCommand command = PushMonitorCommandFactory.parseCommand(input.getBytes(), encoding);
				
				// The detail level stays 0 when the parsed command has no first parameter or that
				// parameter is not an integer.
				int detailLevel = 0;
				String detailLevelByteString = command.getParameter(0);
				if(detailLevelByteString != null) {
					try {
						detailLevel = Integer.parseInt(detailLevelByteString);
					}catch(Exception e) {
						//do nothing..
					}
				}

				String monitorReport = pushMonitorService.getMonitorReport(detailLevel).toString();

				return monitorReport;
			}
			return null;
		}

		@Override
		public void consume( Object paramObj, DaemonControl ctrl) throws Throwable {
			// A null from provide means recording is off, so nothing is written.
			if(paramObj == null) return;
			String data = (String) paramObj;

			// record log file
			record(data);
		}

		@Override
		public void garbage() {
		}

		public String getLogPath() {
			return logPath;
		}

		public Boolean getAppend() {
			return append;
		}

		public String getEncoding() {
			return encoding;
		}

		/**
		 * Write log file.
		 * 
		 * @param data
		 * @throws IOException
		 */
		public void record(String data) throws IOException {
			String recordPath = fullLogFile;
			File logFile = new File(recordPath);
			// Rollover: the existing file's last-modified day and today are both formatted as
			// yyyyMMdd and compared. If they differ, the file is moved to fullLogFile plus the
			// last-modified time formatted with datePattern, and an empty file is created in its
			// place.
			if (logFile.exists()) {
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
				String lastModifiedDate = format.format(logFile.lastModified());
				Calendar cal = Calendar.getInstance();
				String currentDate = format.format(cal.getTime());

				if (Integer.parseInt(lastModifiedDate) != Integer.parseInt(currentDate)) {

					SimpleDateFormat modifiedFormat = new SimpleDateFormat(datePattern);
					String extension = modifiedFormat.format(logFile.lastModified());
					File changeFile = new File(recordPath + extension);
					FileUtils.moveFile(logFile, changeFile);

					logFile.createNewFile();
				}
			}

			// After a rollover the file is empty, so append makes no difference for that write.
			FileWriter writer = new FileWriter (logFile, append);
			try {
			// Both branches write the same frame: a dashed line, the report, then a dashed line
			// followed by two blank lines.
			if (bufferedIO) {
				BufferedWriter Bufferedwriter = new BufferedWriter( writer );
				
				Bufferedwriter.append("-------------------------------------------------------------------------------------------------------\n");
				Bufferedwriter.append(data);
				Bufferedwriter.append("-------------------------------------------------------------------------------------------------------\n\n\n");
				
				Bufferedwriter.flush();
				Bufferedwriter.close();
				writer.close();
			}else {
				
				writer.append("-------------------------------------------------------------------------------------------------------\n");
				writer.append(data);
				writer.append("-------------------------------------------------------------------------------------------------------\n\n\n");
				
				writer.flush();
				writer.close();
			}
			} finally {
				// Closes the writer on the error path as well; closing an already closed
				// FileWriter has no effect.
				writer.close();
			}
		}
	}
}
