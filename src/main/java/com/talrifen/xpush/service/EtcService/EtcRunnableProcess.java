/*
 * Runnable that hands each failed device of a batch of notification-failure messages to an
 * EtcProcessor. paramObj must hold a List of NotificationFailMessage and etcProcessor must be set
 * before run; with no processor the batch is skipped. For every message it runs the user lookup
 * first. It then turns each token entry of the device map into a DeviceInfo and passes it on with
 * the message id, texts and topic.
 */
package com.talrifen.xpush.service.EtcService;

import com.talrifen.xpush.service.EtcService.Exception.ProcessFailException;
import com.talrifen.xpush.service.EtcService.type.DeviceInfo;
import com.talrifen.xpush.service.notification.type.NotificationFailMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EtcRunnableProcess implements Runnable{

	private Object paramObj;
	private EtcProcessor etcProcessor;
	private Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public void run() {
		NotificatioFailMessageProcess(paramObj);
	}
	
	public void NotificatioFailMessageProcess(Object paramObj){
		List<NotificationFailMessage> failList = (List<NotificationFailMessage>)paramObj;
		
		if(etcProcessor != null){
			logger.debug("Etc Processor Handle Message");
			
			try {
				for(int i=0; i<failList.size(); i++){
					NotificationFailMessage failMessage = failList.get(i);
					// Multi-project messages use the project-aware lookup, and the device map is
					// read only after the lookup.
					if(failMessage.isMultiProject()){
						failMessage.findUserWithProjectID();
					}else{
						failMessage.findUser();
					}
					Map<String, ArrayList> deviceMap = failMessage.getDeviceMap();
					Iterator<String> iter = deviceMap.keySet().iterator();
					
					while(iter.hasNext()){
						String token = iter.next();
						ArrayList arList = deviceMap.get(token);
						DeviceInfo deviceInfo = new DeviceInfo();

						deviceInfo.setToken(token);
						// Entry layout by index is 0 user id, 1 OS version, 2 OS and 3 error code,
						// plus 4 project id and 5 bundle id for multi-project messages. A
						// multi-project message with two tokens yields two calls, each carrying
						// all six fields and its token.
						deviceInfo.setUserID((String)arList.get(0));
						deviceInfo.setOsVersion((String)arList.get(1));
						deviceInfo.setOs((String)arList.get(2));
						deviceInfo.setErrorCode((String)arList.get(3));
						if(failMessage.isMultiProject()){
							deviceInfo.setProjectID((String)arList.get(4));
							deviceInfo.setBundleID((String)arList.get(5));
						}
						
						etcProcessor.notiFailProcess(failMessage.getMessageID(),failMessage.getMessages(), failMessage.getTopic(), deviceInfo);									
					}
				}
			} catch (ProcessFailException e) {
				// The catch wraps both loops, so the first ProcessFailException skips all
				// remaining devices and messages in the batch.
				logger.error("EtcProcessor Fail."+e);
			}
			
		}
	}

	public Object getParamObj() {
		return paramObj;
	}

	public void setParamObj(Object paramObj) {
		this.paramObj = paramObj;
	}

	public EtcProcessor getEtcProcessor() {
		return etcProcessor;
	}

	public void setEtcProcessor(EtcProcessor etcProcessor) {
		this.etcProcessor = etcProcessor;
	}

	public void setLogger( Logger logger )
	{
		this.logger = logger;
	}

}
