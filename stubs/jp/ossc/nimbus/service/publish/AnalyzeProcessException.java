// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.service.publish;

public class AnalyzeProcessException extends Exception {
    private static final long serialVersionUID = 1L;

    public AnalyzeProcessException() {
        super();
    }

    public AnalyzeProcessException(String message) {
        super(message);
    }

    public AnalyzeProcessException(Throwable cause) {
        super(cause);
    }

    public AnalyzeProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
