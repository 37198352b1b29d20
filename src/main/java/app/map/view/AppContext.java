package app.map.view;

import android.content.Context;

/**
 * Holds the application context for the classes that are built without one.
 */
public final class AppContext {
    private static volatile Context context;

    private AppContext() {
    }

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static Context get() {
        return context;
    }
}
