package com.talrifen.xpush.fw.service.auth;

/**
 * Thrown when a user is refused: unknown id or a wrong password.
 */
public class AuthenticateException extends Exception {
    public AuthenticateException() {
    }

    public AuthenticateException(String msg) {
        super(msg);
    }

    public AuthenticateException(String msg, Throwable e) {
        super(msg, e);
    }

    public AuthenticateException(Throwable e) {
        super(e);
    }
}
