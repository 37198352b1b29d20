package app.map.view;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import stubserver.MapSearch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search stand-in on 127.0.0.1, the library pointed at it, and the waits and looks the search tests use. */
final class Searches {
    private static HttpServer server;

    private Searches() {
    }

    static synchronized void start() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            MapSearch.register(server, Paths.get("stubs/server/data"));
            server.start();
        }
        System.setProperty("app.map.view.search.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/search/");
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    /** Idles the main looper until done holds. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A private field of an object (or of its superclass), or a static one of a class. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        while (!java.util.Arrays.stream(c.getDeclaredFields()).anyMatch(d -> d.getName().equals(name))) {
            c = c.getSuperclass();
        }
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o instanceof Class ? null : o);
    }

    /** The implementation behind a public object, through the lookup functor its stand-in registered. */
    @SuppressWarnings("unchecked")
    static <I> I impl(Class<?> implClass, String lookupField, Object publicObject) throws Exception {
        return ((Accessor<Object, I>) field(implClass, lookupField)).get(publicObject);
    }

    /** The count a key has in the tracker's usage section, read on the reporter's thread. */
    static int tracked(String key) throws Exception {
        UsageReporter r = TrackerProvider.getTracker().reporter;
        return r.executor.submit(() -> {
            org.json.JSONObject s = r.usageData.optJSONObject("sdk-usage");
            return s == null ? 0 : s.optInt(key);
        }).get();
    }
}
