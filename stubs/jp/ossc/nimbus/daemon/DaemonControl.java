// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.daemon;

/**
 * Handed to a DaemonRunnable on each call; the Daemon running it.
 */
public interface DaemonControl {
}
