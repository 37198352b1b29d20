/*
 * Posts runnables to the main looper's queue from any thread, and can withdraw ones that are still
 * waiting.
 */
package app.map.view;

import android.os.Handler;
import android.os.Looper;

final class UiThread {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private UiThread() {
    }

    static void post(Runnable r) {
        handler.post(r);
    }

    /**
     * Removes every pending posting of this same Runnable instance. A posting that has already run
     * is unaffected.
     */
    static void cancel(Runnable r) {
        handler.removeCallbacks(r);
    }
}
