/*
 * EtcProcessor implementation whose failure hook takes the message ID, messages, topic and device
 * info and returns without any action or logging. EtcService can load it by class name through its
 * implicit no-argument constructor.
 */
package com.talrifen.xpush.service.EtcService;

import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.EtcService.Exception.ProcessFailException;
import com.talrifen.xpush.service.EtcService.type.DeviceInfo;
import com.talrifen.xpush.service.dbConPool.DBCPService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsProcessorImpl implements EtcProcessor {	
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private DBCPService DBCPService = null;
	@Override
	public void notiFailProcess(String messageID,List<String> messages, Topic topic , DeviceInfo deviceInfo) throws ProcessFailException{
	    // SMS send Fail
	}
}
