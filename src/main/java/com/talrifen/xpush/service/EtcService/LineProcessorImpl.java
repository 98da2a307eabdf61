/*
 * EtcProcessor implementation whose failure hook receives a message ID, its message texts, the
 * topic and one device's info, and only writes a debug log line. It has an implicit public
 * no-argument constructor, so EtcService can load it by class name.
 */
package com.talrifen.xpush.service.EtcService;

import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.EtcService.Exception.ProcessFailException;
import com.talrifen.xpush.service.EtcService.type.DeviceInfo;
import com.talrifen.xpush.service.dbConPool.DBCPService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LineProcessorImpl implements EtcProcessor {	
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private DBCPService DBCPService = null;
	@Override
	public void notiFailProcess(String messageID,List<String> messages, Topic topic , DeviceInfo deviceInfo) throws ProcessFailException {
		logger.debug(getClass().getSimpleName() + " NotiFail interFace Each Device Process");
	    // Line Push send Fail
	}
}
