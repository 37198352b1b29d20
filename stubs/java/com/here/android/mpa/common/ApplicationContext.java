// Stand-in for the map SDK's ApplicationContext (com.here.android.mpa.common), which is not served here:
// wraps the Android context given to MapEngine.init, which needs nothing from it.
package com.here.android.mpa.common;

import android.content.Context;

public class ApplicationContext {

    public ApplicationContext(Context context) {
    }
}
