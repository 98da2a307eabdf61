/*
 * Accepts any credentials: each authenticate call builds a UserProfile directly from its arguments
 * without checking them, and logout does nothing, so no call here ever throws.
 */
package com.talrifen.xpush.fw.service.auth;

/**
 * 검증 없이 UserProfile 객체를 생성하는 클래스 <br>
 *
 */
public class UserProfileDummyAuthenticator implements Authenticator {

	public UserProfileDummyAuthenticator() {
	}

	public UserProfile authenticate(String userName, String password) throws AuthenticateException, AuthenticateSystemException {
		return new UserProfile(userName, password);
	}

	public UserProfile authenticate(String projectID, String userName, String password) throws AuthenticateException, AuthenticateSystemException {
		return new UserProfile(projectID, userName, password);
	}
	
	public void logout(UserProfile userProfile) throws AuthenticateSystemException {

	}
}
