package com.talrifen.xpush.crypto;

/**
 * Unchecked. Wraps jasypt operation failures from encrypt or decrypt. The message is generic
 * unless it is jasypt's JCE-limitation text.
 */
public class EncryptionOperationFailedException extends RuntimeException {

	private static final long serialVersionUID = 6514986792330779168L;

    /**
     * Creates an instance without message or cause.
     */
    public EncryptionOperationFailedException() {
    }


    /**
     * Creates an instance with <tt>msg</tt> as message.
     * 
     * @param msg the message.
     */
    public EncryptionOperationFailedException(final String msg) {
        super(msg);
    }


    /**
     * Creates an instance with <tt>t</tt> as cause.
     * 
     * @param t the cause.
     */
    public EncryptionOperationFailedException(final Throwable t) {
        super(t);
    }

    
    /**
     * Creates an instance with <tt>t</tt> as cause and <tt>msg</tt> as message.
     * 
     * @param msg the message.
     * @param t the cause.
     */
    public EncryptionOperationFailedException(final String msg, final Throwable t) {
        super(msg, t);
    }
    
}
