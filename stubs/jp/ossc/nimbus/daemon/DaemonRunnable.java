// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.daemon;

/**
 * The work of a Daemon: consume(provide()) is called in a loop between onStart and onStop.
 */
public interface DaemonRunnable {
    boolean onStart();

    boolean onStop();

    boolean onSuspend();

    boolean onResume();

    Object provide(DaemonControl ctrl) throws Throwable;

    void consume(Object paramObj, DaemonControl ctrl) throws Throwable;

    void garbage();
}
