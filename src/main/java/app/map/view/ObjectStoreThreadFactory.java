/*
 * Names each thread it makes object-store-N, the atomic counter giving concurrent calls distinct N
 * from 1 up; it keeps the store it was made for.
 */
package app.map.view;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class ObjectStoreThreadFactory implements ThreadFactory {
    final ObjectStore store;
    private final AtomicInteger threadCount = new AtomicInteger(1);

    ObjectStoreThreadFactory(ObjectStore store) {
        this.store = store;
    }

    @Override
    public Thread newThread(final Runnable r) {
        return new Thread(r, "object-store-" + threadCount.getAndIncrement());
    }
}
