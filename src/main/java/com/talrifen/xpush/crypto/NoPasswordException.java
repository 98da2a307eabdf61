package com.talrifen.xpush.crypto;

/**
 * Unchecked. Thrown by XPushPBEStringEncryptor when encrypt or decrypt runs with no password set,
 * or when jasypt reports the password as missing.
 */
public class NoPasswordException extends RuntimeException {
	private static final long serialVersionUID = -8717959945036289087L;

    /**
     * Creates an instance without message or cause.
     */
    public NoPasswordException() {
    }


    /**
     * Creates an instance with <tt>msg</tt> as message.
     * 
     * @param msg the message.
     */
    public NoPasswordException(final String msg) {
        super(msg);
    }


    /**
     * Creates an instance with <tt>t</tt> as cause.
     * 
     * @param t the cause.
     */
    public NoPasswordException(final Throwable t) {
        super(t);
    }

    
    /**
     * Creates an instance with <tt>t</tt> as cause and <tt>msg</tt> as message.
     * 
     * @param msg the message.
     * @param t the cause.
     */
    public NoPasswordException(final String msg, final Throwable t) {
        super(msg, t);
    }

}
