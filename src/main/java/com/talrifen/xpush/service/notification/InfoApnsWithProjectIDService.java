/*
 * Holds a project ID and a map of app info for APNs use, both set and read through plain
 * accessors. The lifecycle methods only log start and stop, with creation left to the base class.
 */
package com.talrifen.xpush.service.notification;

import java.util.HashMap;

import jp.ossc.nimbus.core.ServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoApnsWithProjectIDService extends ServiceBase {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	String projectID = null;
	/**
	 * Null until setAppInfo is called; the accessors expose it as a raw HashMap.
	 */
	HashMap<String, String> appInfo = null;
	
	public InfoApnsWithProjectIDService() {
		super();
	}


	@Override
	public void createService() throws  Exception {
		super.createService();
	}

	public void destroyService() throws Exception {
	}

	public void startService() throws Exception {
		logger.info(getServiceName()+" is started");
	}

	@Override
	public void stopService() throws Exception {
		logger.info(getServiceName()+" is stopped");
	}
	
	/**
	 * Returns the stored map itself, so callers changing it change this service's state.
	 */
	public HashMap getAppInfo() {
		return this.appInfo;
	}

	public void setAppInfo(HashMap appInfo) {
		this.appInfo = appInfo;
	}

	public String getProjectID() {
		return projectID;
	}

	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}
}
