/*
 * Holds the FCM API key and project number as a Nimbus service so other services can read them
 * through the getters. Both values stay null until the container calls the setters, which must
 * happen before startService for its debug lines to show them. Starting and stopping only write
 * log lines.
 */
package com.talrifen.xpush.service.notification;

import jp.ossc.nimbus.core.ServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoFcmService extends ServiceBase {
	
	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Package-private, with no checks on what is stored, so a missing setting simply stays null.
	 */
	String apikey = null;
	String projectNumber = null;
	
	@Override
	public void createService() throws Exception {
		super.createService();
	}
	
	@Override
	public void destroyService() throws Exception {
	}
	
	@Override
	public void startService() throws Exception {
		logger.info(getServiceName() +  " is started");
		// the key itself is masked so that it never appears in the log
		logger.debug(getServiceName() + " FCM apikey        :" + (apikey != null ? "****" : null));
		logger.debug(getServiceName() + " FCM projectNumber :" + projectNumber);
	}
	
	@Override
	public void stopService() throws Exception {
		logger.info(getServiceName() +  " is stopped");
	}

	public String getApikey() {
		return apikey;
	}

	public void setApikey(String apikey) {
		this.apikey = apikey;
	}

	public String getProjectNumber() {
		return projectNumber;
	}

	public void setProjectNumber(String projectNumber) {
		this.projectNumber = projectNumber;
	}

}
