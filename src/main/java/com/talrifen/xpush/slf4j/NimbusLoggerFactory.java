/*
 * Supplies SLF4J loggers backed by the Nimbus "Log" service of the "PushServer" manager, wrapped
 * in NimbusLoggerAdapter; when that object is not a LogService or the lookup throws, callers get
 * the no-op logger.
 */
package com.talrifen.xpush.slf4j;

import jp.ossc.nimbus.core.ServiceManager;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.LogService;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

public class NimbusLoggerFactory implements ILoggerFactory {

	/**
	 * The name is ignored; each call looks up the service again and builds a new adapter.
	 */
	@Override
	public Logger getLogger(String name) {
		
		ServiceManager serviceManager = null;
		Object serviceObject = null;
		LogService logger = null;
		
		try {
			serviceManager = ServiceManagerFactory.findManager("PushServer");
			serviceObject = serviceManager.getServiceObject("Log");
			if (serviceObject instanceof LogService) {
				logger = (LogService)serviceObject;
			} else {
				return NOPLogger.NOP_LOGGER;
			}
			
			return new NimbusLoggerAdapter(logger);
		} catch (Exception ex) {
			// log service not available; fall back to the no-op logger
		}
		
		return NOPLogger.NOP_LOGGER;
	}

}
