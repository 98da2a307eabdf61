/*
 * Default EtcProcessor that only writes a debug log line for each failed device it is handed. It
 * never throws ProcessFailException, and its connection pool field stays null.
 */
package com.talrifen.xpush.service.EtcService;

import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.EtcService.Exception.ProcessFailException;
import com.talrifen.xpush.service.EtcService.type.DeviceInfo;
import com.talrifen.xpush.service.dbConPool.DBCPService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EtcProcessorImpl implements EtcProcessor {
	
	private Logger logger = LoggerFactory.getLogger( getClass() );
	
	private DBCPService DBCPService = null;
	
	@Override
	public void notiFailProcess(String messageID, List<String> messages, Topic topic, DeviceInfo deviceInfo) throws ProcessFailException{
		// EtcRunnableProcess calls this once per device token.
		logger.debug(this.getClass().getSimpleName()+" NotiFail interFace Each Device Process");
	}

}
