// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.service.writer;

/**
 * Writes records somewhere.
 */
public interface MessageWriter {
    void write(WritableRecord rec);
}
