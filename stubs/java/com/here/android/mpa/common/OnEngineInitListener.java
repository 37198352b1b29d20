// Stand-in for the map SDK's OnEngineInitListener (com.here.android.mpa.common), which is not served here:
// the callback that MapEngine.init reports to.
package com.here.android.mpa.common;

public interface OnEngineInitListener {

    enum Error {
        NONE
    }

    void onEngineInitializationCompleted(Error error);
}
