// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.service.writer;

/**
 * One record handed to a MessageWriter; its text is toString().
 */
public class WritableRecord {
    private final String text;

    public WritableRecord(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
