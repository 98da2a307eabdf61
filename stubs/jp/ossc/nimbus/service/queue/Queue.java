// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.service.queue;

/**
 * A FIFO queue whose get waits for an element.
 */
public interface Queue {
    void push(Object item);

    /** Waits until an element arrives or the queue is released; null then. */
    Object get();

    /** As get(), waiting at most timeout ms (negative: no limit). */
    Object get(long timeout);

    int size();
}
