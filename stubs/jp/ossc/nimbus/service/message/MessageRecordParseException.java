// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.service.message;

/**
 * A message record definition that could not be read.
 */
public class MessageRecordParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageRecordParseException(String message) {
        super(message);
    }
}
