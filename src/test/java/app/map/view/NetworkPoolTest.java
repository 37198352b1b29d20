/*
 * Checks that NetworkPool names its worker threads network-pool-1, -2 and -3 in the order they are
 * created.
 */
package app.map.view;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NetworkPoolTest {

    @Test
    public void poolThreadsAreNamedInOrder() throws Exception {
        NetworkPool pool = new NetworkPool();
        // The latch keeps all three tasks running until all have been submitted, so no finished
        // thread can take a later task and the three names must differ.
        CountDownLatch hold = new CountDownLatch(1);
        List<Future<String>> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            names.add(pool.submit(() -> {
                hold.await();
                return Thread.currentThread().getName();
            }));
        }
        hold.countDown();
        List<String> got = new ArrayList<>();
        for (Future<String> f : names) {
            got.add(f.get());
        }
        assertEquals(Arrays.asList("network-pool-1", "network-pool-2", "network-pool-3"), got);
        pool.shutdown();
    }
}
