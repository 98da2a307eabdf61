// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.service.writer;

import jp.ossc.nimbus.core.ServiceBase;

/**
 * Writes each record as one line to standard output.
 */
public class ConsoleWriterService extends ServiceBase implements MessageWriter {
    public void write(WritableRecord rec) {
        System.out.println(rec);
    }
}
