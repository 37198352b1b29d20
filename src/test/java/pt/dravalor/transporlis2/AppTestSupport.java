package pt.dravalor.transporlis2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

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
}
