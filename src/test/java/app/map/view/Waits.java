/*
 * Test helpers: a polling wait, and a reset of the settings singleton through reflection.
 */
package app.map.view;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

final class Waits {
    private Waits() {
    }

    static void until(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms and fails with "timed out" once five seconds pass without done
        // returning true.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Drops the settings singleton, so the next getInstance builds a new one. */
    static void newSettings() throws Exception {
        Field f = MapSettings.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }
}
