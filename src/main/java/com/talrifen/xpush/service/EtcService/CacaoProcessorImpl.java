/*
 * No-op EtcProcessor. notiFailProcess returns without reading its arguments or throwing, so device
 * failures routed here have no effect. Its logger and connection pool fields are not read anywhere
 * in this class.
 */
package com.talrifen.xpush.service.EtcService;

import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.EtcService.Exception.ProcessFailException;
import com.talrifen.xpush.service.EtcService.type.DeviceInfo;
import com.talrifen.xpush.service.dbConPool.DBCPService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacaoProcessorImpl implements EtcProcessor{
	
	private Logger logger = LoggerFactory.getLogger( getClass() );
	
	private DBCPService DBCPService = null;
	
	@Override
	public void notiFailProcess(String messageID, List<String> message, Topic topic, DeviceInfo deviceInfo)
			throws ProcessFailException {
		
	}

}
