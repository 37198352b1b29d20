package pt.dravalor.transporlis2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.RequestQueue;

import com.sun.net.httpserver.HttpServer;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import stubserver.ApiServer;

/** Starts the stand-in server once and points the app at it; waits for Volley on the paused main looper. */
final class AppTestSupport {
    private static HttpServer server;

    private AppTestSupport() {
    }

    static synchronized String startServer() throws Exception {
        if (server == null) {
            server = ApiServer.start(0);
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            System.setProperty("pt.dravalor.transporlis2.api", base);
            System.setProperty("com.here.android.mpa.search.url", base);
        }
        return System.getProperty("pt.dravalor.transporlis2.api");
    }

    static void idleMainUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs action, then waits without running the main looper until the answer to its request whose URL
     * holds part is back; the answer then waits there to be delivered after what the test does next.
     */
    static void answerHeld(Context c, String part, Runnable action) throws InterruptedException {
        AtomicBoolean back = new AtomicBoolean();
        RequestQueue.RequestEventListener seen = (r, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED && r.getUrl().contains(part))
                back.set(true);
        };
        RequestQueue q = AppSingleton.getInstance(c).getRequestQueue();
        q.addRequestEventListener(seen);
        try {
            action.run();
            long deadline = System.currentTimeMillis() + 10_000;
            while (!back.get() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        } finally {
            q.removeRequestEventListener(seen);
        }
    }

    /** Runs the main looper's tasks one at a time until done, calling check after each. */
    static void runTasksUntil(BooleanSupplier done, Runnable check, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            if (main.isIdle()) Thread.sleep(10);
            else main.runOneTask();
            check.run();
        }
    }

    /** Sets the app's local time through the default time zone (the app sends "HH:mm" of its clock). */
    static void clockAt(int h, int m) {
        int utc = (int) (System.currentTimeMillis() / 60000 % 1440);
        int off = ((h * 60 + m - utc) % 1440 + 1440) % 1440;
        if (off > 720) off -= 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.UK, "GMT%s%02d:%02d", off < 0 ? "-" : "+",
                Math.abs(off) / 60, Math.abs(off) % 60)));
    }
}
