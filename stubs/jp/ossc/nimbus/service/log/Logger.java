// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.service.log;

/**
 * What ServiceBase.getLogger() hands out.
 */
public interface Logger {
    boolean isDebugWrite();
}
