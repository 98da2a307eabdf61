/*
 * Uses the same lookup as the plain user.properties authenticator, except that each stored
 * password is decrypted before the comparison. The file path comes from xpush.home, then user.dir,
 * then the current directory. The table is loaded on the first call that finds it empty, and
 * clearProperties() forces a reload. On each call a new XPushPBEStringEncryptor is keyed with the
 * encrypt.key system property, or with a fixed built-in key when that property is unset or empty.
 */
package com.talrifen.xpush.fw.service.auth;

import com.talrifen.xpush.crypto.UserInfoEncryptor;
import com.talrifen.xpush.crypto.XPushPBEStringEncryptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 암호화된 user.properties 파일로 사용자를 인증하여 UserProfile 객체를 생성하는 클래스 <br>
 *
 */
public class UserPropertiesEncryptAuthenticator implements Authenticator {

	protected String userPropertiesPath = null;
	protected Properties properties = null;

	public UserPropertiesEncryptAuthenticator() {
		String prePath = System.getProperty("xpush.home");
		if (prePath == null) {
			prePath = System.getProperty("user.dir");
		}
		if (prePath == null) {
			prePath = ".";
		}

		userPropertiesPath = prePath + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator") + "user.properties";
		properties = new Properties();
	}

	/**
	 * Synchronized so that concurrent first logins load the shared table one at a time.
	 */
	synchronized protected void loadProperties() throws AuthenticateSystemException {
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(userPropertiesPath);
			properties.load(inputStream);
		} catch (Exception e) {
			throw new AuthenticateSystemException("user properties file " + userPropertiesPath + " loading failed.");
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void clearProperties() {
		properties.clear();
	}

	public UserProfile authenticate(String userName, String password) throws AuthenticateException, AuthenticateSystemException {
		if (properties.isEmpty()) {
			loadProperties();
		}

		UserProfile userProfile = null;
		String pw = properties.getProperty(userName);
		// A new decryptor is built on every call, so a changed encrypt.key property takes effect
		// at the next login.
		UserInfoEncryptor decrypt = new XPushPBEStringEncryptor();
		String key = System.getProperty("encrypt.key");

		if (key == null || key.isEmpty()) {
			key = "ENCRYPT_KEY_PLACEHOLDER";
		}
		decrypt.setPassword(key);
		pw = decrypt.decrypt(pw);
		// A null decrypted value is reported as an undefined user; any other value must match the
		// given password exactly.
		if (pw == null) {
			throw new AuthenticateException("user id '" + userName + "' is not defined in " + userPropertiesPath + ".");
		} else if (pw.equals(password)) {
			userProfile = new UserProfile(userName, password);
			return userProfile;
		}
		throw new AuthenticateException("Password not correct.");

	}

	/**
	 * projectID only appears in the error text and the returned profile; lookup and decryption use
	 * userName alone.
	 */
	public UserProfile authenticate(String projectID, String userName, String password) throws AuthenticateException, AuthenticateSystemException {
		if (properties.isEmpty()) {
			loadProperties();
		}

		UserProfile userProfile = null;
		String pw = properties.getProperty(userName);
		UserInfoEncryptor decrypt = new XPushPBEStringEncryptor();
		String key = System.getProperty("encrypt.key");

		if (key == null || key.isEmpty()) {
			key = "ENCRYPT_KEY_PLACEHOLDER";
		}
		decrypt.setPassword(key);
		pw = decrypt.decrypt(pw);
		if (pw == null) {
			throw new AuthenticateException("projectID:" + projectID + ", user id '" + userName + "' is not defined in " + userPropertiesPath + ".");
		} else if (pw.equals(password)) {
			userProfile = new UserProfile(projectID, userName, password);
			return userProfile;
		}
		throw new AuthenticateException("Password not correct.");
	}

	public void logout(UserProfile userProfile) throws AuthenticateSystemException {

	}
}
