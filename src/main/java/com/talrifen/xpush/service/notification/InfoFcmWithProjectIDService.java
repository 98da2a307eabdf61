/*
 * Holds three FCM settings, the project ID, API key and sender ID, as a Nimbus service whose
 * lifecycle does nothing beyond logging start and stop. The values come only from the setters and
 * are null until then, and unlike InfoFcmService nothing about them is logged at start.
 */
package com.talrifen.xpush.service.notification;

import jp.ossc.nimbus.core.ServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoFcmWithProjectIDService extends ServiceBase {
	
	private Logger logger = LoggerFactory.getLogger(getClass());


	String projectID = null;
	String apikey = null;
	String sendID = null;
	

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

	public String getProjectID() {
		return projectID;
	}

	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}

	public String getSendID() {
		return sendID;
	}

	public void setSendID(String sendID) {
		this.sendID = sendID;
	}

}
