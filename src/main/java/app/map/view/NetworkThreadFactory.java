/*
 * Names each new thread "network-pool-" plus a counter starting at 1; AtomicInteger keeps names
 * unique across concurrent newThread calls.
 */
package app.map.view;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class NetworkThreadFactory implements ThreadFactory {
     final NetworkPool pool;
     private final AtomicInteger threadCount;

     NetworkThreadFactory(NetworkPool pool) {
          this.pool = pool;
          threadCount = new AtomicInteger(1);
     }

     @Override
     public Thread newThread(final Runnable r) {
          return new Thread(r, "network-pool-" + threadCount.getAndIncrement());
     }
}
