package com.talrifen.xpush.crypto;

/**
 * Unchecked. XPushPBEStringEncryptor throws it when jasypt reports an initialization failure other
 * than a missing password, keeping jasypt's message and cause.
 */
public class EncryptionInitializationFailedException extends RuntimeException {
	private static final long serialVersionUID = -4915256211442635980L;

    /**
     * Creates an instance without message or cause.
     */
    public EncryptionInitializationFailedException() {
    }


    /**
     * Creates an instance with <tt>msg</tt> as message.
     * 
     * @param msg the message.
     */
    public EncryptionInitializationFailedException(final String msg) {
        super(msg);
    }


    /**
     * Creates an instance with <tt>t</tt> as cause.
     * 
     * @param t the cause.
     */
    public EncryptionInitializationFailedException(final Throwable t) {
        super(t);
    }

    
    /**
     * Creates an instance with <tt>t</tt> as cause and <tt>msg</tt> as message.
     * 
     * @param msg the message.
     * @param t the cause.
     */
    public EncryptionInitializationFailedException(final String msg, final Throwable t) {
        super(msg, t);
    }

}
