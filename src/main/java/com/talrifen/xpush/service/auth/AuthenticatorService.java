/*
 * Delegates authentication to an Authenticator implementation that is chosen by class name when
 * the service starts. startService requires that class name and collects the jar files in the lib
 * directory under the xpush.home system property. It loads the class through a new URL class
 * loader over those jars, or through the context class loader when there are none. authenticate
 * and logout then forward to that instance while holding its monitor, so they depend on
 * startService having run first.
 */
package com.talrifen.xpush.service.auth;

import com.talrifen.xpush.fw.service.auth.AuthenticateException;
import com.talrifen.xpush.fw.service.auth.AuthenticateSystemException;
import com.talrifen.xpush.fw.service.auth.Authenticator;
import com.talrifen.xpush.fw.service.auth.UserProfile;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.net.URLClassLoader;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceName;

public class AuthenticatorService extends ServiceBase implements Authenticator {
	private ServiceName connectionFactoryServiceName;
	private String authenticatorClassName;
	private Authenticator authenticator;

	public String getAuthenticatorClassName() {
		return authenticatorClassName;
	}

	public void setAuthenticatorClassName(String authenticatorClassName) {
		this.authenticatorClassName = authenticatorClassName;
	}

	public ServiceName getConnectionFactoryServiceName() {
		return connectionFactoryServiceName;
	}

	public void setConnectionFactoryServiceName(ServiceName connectionFactoryServiceName) {
		this.connectionFactoryServiceName = connectionFactoryServiceName;
	}

	/**
	 * Uses the current thread's context class loader, or the loader of Authenticator when the
	 * context loader is null.
	 */
	protected final Authenticator newAuthenticator(String className) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if( loader == null ) {
			loader = Authenticator.class.getClassLoader();
		}
		return newAuthenticator(loader, className);
	}

	/**
	 * By standard delegation the new loader asks its parent before the given jar URLs, so a class
	 * found in both places comes from the parent.
	 */
	protected final Authenticator newAuthenticator(URL[] urls, String className) 
	throws Exception {
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		if( parent == null ) {
			parent = Authenticator.class.getClassLoader();
		}
		URLClassLoader loader = URLClassLoader.newInstance(
				urls, parent);
		return newAuthenticator(loader, className);
	}

	/**
	 * The class needs an accessible no-argument constructor. If it does not implement
	 * Authenticator, the cast throws ClassCastException, and any loading or instantiation failure
	 * reaches the caller.
	 */
	protected final Authenticator newAuthenticator(
			ClassLoader loader,
			String className) throws Exception{
		try{
			Class clazz = loader.loadClass(className);
			return (Authenticator)clazz.newInstance();
		}catch(Exception e){
			throw e;
		}
	}


	public void startService() throws Exception {
		if( authenticatorClassName == null || authenticatorClassName.length() <= 0 ){
			throw new IllegalArgumentException(
					"authenticatorClassName must be specified."
			);
		}
		String libraryPath = System.getProperty("xpush.home") + System.getProperty("file.separator") + "lib";
		File[] librarys = new File(libraryPath).listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if( pathname.isDirectory() ) {
					return false;
				}
				// Keeps names that contain ".jar" after the first character, so "auth.jar" passes
				// while "readme.txt" or a name starting with ".jar" is rejected.
				if( pathname.getName().indexOf(".jar") <= 0 ) {
					return false;
				}
				return true;
			}
		});
		// listFiles returns null when the path is not a readable directory; both null and an empty
		// array fall through to the default class loader.
		if( librarys != null && librarys.length > 0 ) {
			URL[] urls = new URL[librarys.length];
			for(int i = 0; i < librarys.length; i++) {
				urls[i] = librarys[i].toURL();
			}
			authenticator = newAuthenticator(urls, authenticatorClassName);
		} else {
			// load in default classpath
			authenticator = newAuthenticator(authenticatorClassName);
		}
	}

	public UserProfile authenticate(String userId, String password) throws AuthenticateException,AuthenticateSystemException{
		// Locking on the delegate lets only one call through this service at a time. If
		// startService never set the delegate, synchronized on null throws NullPointerException.
		synchronized(authenticator){
			return authenticator.authenticate(userId,password);		
		}
	}

	public UserProfile authenticate(String projectID, String userId, String password) throws AuthenticateException,AuthenticateSystemException{
		synchronized(authenticator){
			return authenticator.authenticate(projectID,userId,password);
		}
	}

	public void logout(UserProfile userProfile) throws AuthenticateSystemException {
		synchronized (authenticator) {
			authenticator.logout(userProfile);
		}
	}
}
