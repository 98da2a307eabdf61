/*
 * Static factory that builds a default-configured SockJsServer and logs its creation at info
 * level.
 */
package com.talrifen.xpush.sockjs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SockJs {
	
	private static final Logger logger = LoggerFactory.getLogger(SockJs.class);
	
	public static SockJsServer createServer() {

		SockJsServer sockJsServer = new SockJsServer();
		logger.info("SockJS Server created");
		
		return sockJsServer;
	}
}
