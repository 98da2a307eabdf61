package com.talrifen.xpush.fw.service.provider;

/**
 * Thrown when a provider's login to the server is refused or the protocol does not match.
 */
public class LoginFailException extends Exception {
    public LoginFailException() {
    }

    public LoginFailException(String msg) {
        super(msg);
    }

    public LoginFailException(String msg, Throwable e) {
        super(msg, e);
    }

    public LoginFailException(Throwable e) {
        super(e);
    }
}
