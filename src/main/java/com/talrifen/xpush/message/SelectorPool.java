/*
 * Reuses Selector objects: put stores a soft reference, and get hands back the most recently
 * returned selector that is still alive, or opens a new one through SelectorFactory when none is
 * left. Soft references let the collector reclaim idle selectors under memory pressure, and the
 * reference queue tells clean() which list entries to drop.
 */
package com.talrifen.xpush.message;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.List;

public class SelectorPool {

    private final List<SoftReference<Selector>> pool  = new ArrayList<SoftReference<Selector>>();

    private final ReferenceQueue                queue = new ReferenceQueue();

    /**
     * Both public methods synchronize on the pool, which guards the list that the private helpers
     * share.
     */
    public synchronized Selector get() throws IOException {
        return retrieveFromPool();
    }

    public synchronized void put(Selector selector) {
        returnToPool(selector);
    }

    private Selector retrieveFromPool() throws IOException {
        clean();
        Selector selector = null;

        // skip entries whose selector has already been collected
        while (pool.isEmpty() == false && selector == null) {
            // Takes from the end of the list, so the pool is last in, first out. An entry cleared
            // by the collector, or one made by put(null), yields null and the loop moves on.
            selector = pool.remove(pool.size() - 1).get();
        }

        if (selector != null) {
            return selector;
        }

        return SelectorFactory.openWithRetryFrom(SelectorProvider.provider());
    }

    private void returnToPool(Selector selector) {
        clean();
        pool.add(new SoftReference<Selector>(selector, queue));
    }

    @SuppressWarnings("unchecked")
    private void clean() {
        Reference ref = null;
        while ((ref = queue.poll()) != null) {
            // ArrayList.remove(Object) uses equals, which Reference does not override, so only
            // that exact cleared reference is removed.
            pool.remove(ref);
        }
    }

    /**
     * Cancelling a key only marks it, and the channel is deregistered during the next selection,
     * so selectNow runs at once. The finally clears any keys that selectNow reported ready, so
     * they don't reach the selector's next user. If the channel was never registered with this
     * selector there is no key, and nothing happens.
     */
    public static void unregister(Selector selector, SelectableChannel channel) throws IOException {
        SelectionKey key = channel.keyFor(selector);

        if (key != null) {
            key.cancel();
            try {
                selector.selectNow();
            } finally {
                selector.selectedKeys().clear();
            }
        }
    }
}
