// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.service.publish;

public class ProtocolMismatchException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProtocolMismatchException() {
        super();
    }

    public ProtocolMismatchException(String message) {
        super(message);
    }

    public ProtocolMismatchException(Throwable cause) {
        super(cause);
    }

    public ProtocolMismatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
