/*
 * Holds APNs client settings — keystore path, password and type, a URL name, a production flag and
 * an app-info array — set through setters and read by other components through getters. Under the
 * service lifecycle, start logs the settings with the password masked and stop logs the stop;
 * create defers to the base class and destroy does nothing.
 */
package com.talrifen.xpush.service.notification;

import jp.ossc.nimbus.core.ServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoApnsService extends ServiceBase {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	String[] appInfo = null;
	String KeystorePath = null;
	String CFBundleURLName = null;
	String KeystorePassword = null;
	String KeystoreType = null;
	/**
	 * False by default until setProduction is called.
	 */
	boolean production = false;

	public InfoApnsService() {
		super();
	}


	@Override
	public void createService() throws Exception {
		super.createService();
	}

	public void destroyService() throws Exception {
	}

	public void startService() throws Exception {
		logger.info(getServiceName()+" is started");
		logger.debug(getServiceName() +" APNS KeystorePath     :" + KeystorePath);
		logger.debug(getServiceName() +" APNS CFBundleURLName  :" + CFBundleURLName);
		// A null password logs as null and any other value as "****", showing only whether one is
		// set.
		logger.debug(getServiceName() +" APNS KeystorePassword :" + (KeystorePassword == null ? null : "****"));
		logger.debug(getServiceName() +" APNS KeystoreType     :" + KeystoreType);
	}

	public void stopService() throws Exception {
		logger.info(getServiceName()+" is stopped");
	}
	
	public String[] getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(String[] appInfo) {
		this.appInfo = appInfo;
	}


	public String getKeystorePath() {
		return KeystorePath;
	}


	public void setKeystorePath(String KeystorePath) {
		this.KeystorePath = KeystorePath;
	}


	public String getCFBundleURLName() {
		return CFBundleURLName;
	}


	public void setCFBundleURLName(String CFBundleURLName) {
		this.CFBundleURLName = CFBundleURLName;
	}


	public String getKeystorePassword() {
		return KeystorePassword;
	}


	public void setKeystorePassword(String KeystorePassword) {
		this.KeystorePassword = KeystorePassword;
	}


	public String getKeystoreType() {
		return KeystoreType;
	}


	public void setKeystoreType(String KeystoreType) {
		this.KeystoreType = KeystoreType;
	}


	public boolean getProduction() {
		return production;
	}


	public void setProduction(boolean production) {
		this.production = production;
	}


	/**
	 * Leaves out the password and appInfo, so the result can be logged.
	 */
	@Override
	public String toString() {
		return "InfoApnsService [KeystorePath=" + KeystorePath + ", CFBundleURLName=" + CFBundleURLName + ", KeystoreType="
				+ KeystoreType + ", production=" + production + "]";
	}

}
