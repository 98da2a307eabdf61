/*
 * Checked exception for a system-level failure while authenticating, such as a user file that
 * can't be loaded, as opposed to rejected credentials.
 */
package com.talrifen.xpush.fw.service.auth;

/**
 * 사용자 인증 과정의 시스템 오류를 나타내는 exception 클래스
 */
public class AuthenticateSystemException extends Exception {
    public AuthenticateSystemException() {
    }

    public AuthenticateSystemException(String msg) {
        super(msg);
    }

    public AuthenticateSystemException(String msg, Throwable e) {
        super(msg, e);
    }

    public AuthenticateSystemException(Throwable e) {
        super(e);
    }
}
