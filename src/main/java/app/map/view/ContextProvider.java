package app.map.view;

import android.content.Context;

/** The same holder as AppContext under the name the settings use. */
final class ContextProvider {
    private ContextProvider() {
    }

    static Context getAppContext() {
        return AppContext.get();
    }
}
