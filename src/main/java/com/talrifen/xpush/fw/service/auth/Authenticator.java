package com.talrifen.xpush.fw.service.auth;

/**
 * Client 사용자 authenticate interface <br>
 */
public interface Authenticator {

    /**
     * 사용자를 인증한다.
     *
     * @param userName user 이름
     * @param password user 비밀번호
     * @exception AuthenticateException User authenticate 과정에서 발생한 예외
     * @exception AuthenticateSystemException User authenticate 과정에서 발생한 예외
     * @return UserProfile user 정보
     */
    public UserProfile authenticate(String userName, String password) throws AuthenticateException, AuthenticateSystemException;

    /**
     * 사용자를 인증한다.
     *
     * @param projectID projectID 이름
     * @param userName user 이름
     * @param password user 비밀번호
     * @exception AuthenticateException User authenticate 과정에서 발생한 예외
     * @exception AuthenticateSystemException User authenticate 과정에서 발생한 예외
     * @return UserProfile user 정보
     */
    public UserProfile authenticate(String projectID, String userName, String password) throws AuthenticateException, AuthenticateSystemException;

    /**
     * 사용자 로그아웃을 처리한다.
     *
     * @param userProfile user 정보
     * @exception AuthenticateSystemException User authenticate 과정에서 발생한 예외
     */
    public void logout(UserProfile userProfile) throws AuthenticateSystemException;
}
