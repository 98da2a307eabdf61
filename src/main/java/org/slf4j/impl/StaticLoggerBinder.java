/*
 * Binds slf4j to NimbusLoggerFactory: slf4j 1.7 finds this class by its fixed name, takes the
 * singleton and asks it for the factory that builds every logger.
 */
package org.slf4j.impl;

import com.talrifen.xpush.slf4j.NimbusLoggerFactory;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * The slf4j 1.7 binding: every slf4j logger of the program comes from NimbusLoggerFactory.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {
	private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

	/**
	 * slf4j reads this to compare the binding's API version with its own and warns on a mismatch.
	 */
	public static String REQUESTED_API_VERSION = "1.7";

	/**
	 * The binder is a singleton, so this one factory serves all loggers.
	 */
	private final ILoggerFactory loggerFactory = new NimbusLoggerFactory();

	public static StaticLoggerBinder getSingleton() {
		return SINGLETON;
	}

	public ILoggerFactory getLoggerFactory() {
		return loggerFactory;
	}

	public String getLoggerFactoryClassStr() {
		return NimbusLoggerFactory.class.getName();
	}
}
