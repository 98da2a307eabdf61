/*
 * Builds the four properties-file paths once at class load by appending fixed file names to the
 * user.dir working directory; the fields stay reassignable.
 */
package com.talrifen.xpush.loader.type;

/**
 * <p>
 * xpush properties 경로 설정
 * </p>
 *
 */
public class XPushPropertiesPath {
	public static String ROOT_PATH = System.getProperty("user.dir")+"/xpush.properties";
	public static String LOCAL_PATH = System.getProperty("user.dir")+"/xpush-local.properties";
	public static String PRODUCTION_PATH = System.getProperty("user.dir")+"/xpush-production.properties";
	public static String CLIENT_PATH = System.getProperty("user.dir")+"/xpush-client.properties";
}
