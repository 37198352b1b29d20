package app.map.view;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs network work on a few threads named "network-pool-N". */
class NetworkPool extends ThreadPoolExecutor {
    static final int THREADS = 4;

    NetworkPool() {
        super(THREADS, THREADS, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        setThreadFactory(new NetworkThreadFactory(this));
    }
}
