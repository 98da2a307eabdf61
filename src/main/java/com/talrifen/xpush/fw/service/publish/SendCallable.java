/*
 * Performs one reliable send through the servant and logs a MessageSendException as a warning with
 * the servant's address info. keepAlive is called afterwards whether or not the send failed, and
 * call always returns null.
 */
package com.talrifen.xpush.fw.service.publish;

import com.talrifen.xpush.service.publish.MiPlatformPublisherServant2;

import java.util.concurrent.Callable;

import jp.ossc.nimbus.service.publish.MessageSendException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SendCallable implements Callable<Object> {
	MiPlatformPublisherServant2 servant = null;
	Object message = null;
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	public SendCallable(MiPlatformPublisherServant2 aServant, Object aMessage){
		servant = aServant;
		message = aMessage;
	}
	
	@Override
	public Object call() {
		try {
			servant.sendReliabiltyMessage(message);
		} catch (MessageSendException e) {
			logger.warn("publisher("+servant.getAllIpInfo()+") : SendMessageHandler exception occured.",e);
		}
		servant.keepAlive();
		return null;
	}

}
