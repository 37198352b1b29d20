/*
 * Reports true on any thread other than Android's main one, including a thread that has no Looper,
 * since myLooper() then gives null.
 */
package app.map.view;

import android.os.Looper;

final class ThreadUtils {
    private ThreadUtils() {
    }

    static boolean isOffUiThread() {
        return Looper.myLooper() != Looper.getMainLooper();
    }
}
