// Stand-in for the map SDK's MapEngine (com.here.android.mpa.common), which is not served here:
// nothing to load, so init reports success at once.
package com.here.android.mpa.common;

public class MapEngine {

    private static MapEngine instance;

    private MapEngine() {
    }

    public static synchronized MapEngine getInstance() {
        if (instance == null) {
            instance = new MapEngine();
        }
        return instance;
    }

    public void init(ApplicationContext context, OnEngineInitListener listener) {
        listener.onEngineInitializationCompleted(OnEngineInitListener.Error.NONE);
    }
}
