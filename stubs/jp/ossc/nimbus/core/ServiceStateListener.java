// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.core;

/**
 * Told of every state change of a service it was added to; the event is the ServiceBase itself.
 */
public interface ServiceStateListener {
    void stateChanged(Object event);
}
