// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.service.queue;

import java.util.LinkedList;
import java.util.List;

import jp.ossc.nimbus.core.ServiceBase;

/**
 * Blocking FIFO queue service. Waiting getters are released (with null) when it stops.
 */
public class DefaultQueueService extends ServiceBase implements Queue {
    protected List<Object> queueElements = new LinkedList<Object>();
    /** Number of pushes. */
    protected long count;
    private volatile boolean released;

    public void startService() throws Exception {
        released = false;
    }

    public void stopService() throws Exception {
        synchronized (queueElements) {
            released = true;
            queueElements.notifyAll();
        }
    }

    public void push(Object item) {
        synchronized (queueElements) {
            queueElements.add(item);
            count++;
            queueElements.notifyAll();
        }
    }

    public Object get() {
        return getQueueElement(-1, true);
    }

    public Object get(long timeout) {
        return getQueueElement(timeout, true);
    }

    /**
     * Waits up to timeout ms (negative: no limit) for an element; remove false only peeks. Null on
     * timeout, interrupt or release.
     */
    protected Object getQueueElement(long timeout, boolean remove) {
        long end = System.currentTimeMillis() + timeout;
        synchronized (queueElements) {
            while (queueElements.isEmpty() && !released) {
                long wait = timeout < 0 ? 0 : end - System.currentTimeMillis();
                if (timeout >= 0 && wait <= 0) {
                    return null;
                }
                try {
                    queueElements.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            if (queueElements.isEmpty()) {
                return null;
            }
            return remove ? queueElements.remove(0) : queueElements.get(0);
        }
    }

    public int size() {
        synchronized (queueElements) {
            return queueElements.size();
        }
    }

    public long getCount() {
        return count;
    }
}
