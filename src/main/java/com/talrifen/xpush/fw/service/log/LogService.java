package com.talrifen.xpush.fw.service.log;

import com.talrifen.xpush.message.XPMessageData;

import java.util.Locale;

import jp.ossc.nimbus.core.ServiceManagerFactory;

/**
 * The Class LogService.
 */
public class LogService extends jp.ossc.nimbus.service.log.LogService {
	
	/** The file logger category service name. */
	private static final String FILE_LOGGER_CATEGORY_SERVICE_NAME="File";
	
	/** The console logger category service name. */
	private static final String CONSOLE_LOGGER_CATEGORY_SERVICE_NAME="Console";
	
	/** The debug level. */
	private static final int DEBUG_LEVEL=40;
	
	
	public LogService() {
		
	}
	
	/**
	 * Start service.
	 *
	 * @throws Exception the exception
	 */
	public void startService()throws Exception{
		super.startService();
		// Runs only after super.startService() returns, so ServiceManagerFactory gets this
		// service's name as its logger only once startup has succeeded.
		ServiceManagerFactory.setLogger(this.getServiceNameObject());
	}
	
	@Override
	public void setDebugEnabled(boolean isDebug){
	    // Keeps the static debug flag in XPMessageData in step with this logger's debug setting.
	    XPMessageData.setDebug(isDebug);
	    super.setDebugEnabled(isDebug);
	}
	
	public void write(String code,Object embed){
	    // Writes with the default locale, and only for codes that isWrite accepts.
	    if(isWrite(code)){
	        write(Locale.getDefault(),code, embed);
	    }
	}
}
