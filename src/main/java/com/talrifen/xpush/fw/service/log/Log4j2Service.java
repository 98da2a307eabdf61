/*
 * A Nimbus service whose start and stop hooks do nothing; it holds a config path string, which
 * stays null until the setter is called and is read back through the getter.
 */
package com.talrifen.xpush.fw.service.log;

import jp.ossc.nimbus.core.ServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log4j2Service extends ServiceBase  {
	/** log */
	private static Logger logger = LoggerFactory.getLogger(Log4j2Service.class);
	
	/** The config path. */
	String configPath = null;

	/**
	 * 線スタートサービス.
	 * 
	 * @throws Exception 問題が発生した場時
	 */
	public void startService() throws Exception {
	}

	/**
	 * 線終了サービス.
	 * 
	 * @throws Exception フル線が終了する途中問題が発生した場合
	 */
	public void stopService() throws Exception {
	}

	public String getConfigPath() {
		return configPath;
	}

	/**
	 * Stores the value as given, null included, with no checks.
	 */
	public void setConfigPath(String configPath) {
		this.configPath = configPath;
	}
}
