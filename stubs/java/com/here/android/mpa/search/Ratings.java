// Stand-in for the map SDK's Ratings (com.here.android.mpa.search): the public face of app.map.view.RatingsModel.
package com.here.android.mpa.search;

import app.map.view.RatingsModel;

public final class Ratings {
    static {
        RatingsModel.setFactories(r -> r.impl, Ratings::new);
    }

    private final RatingsModel impl;

    private Ratings(RatingsModel impl) {
        this.impl = impl;
    }
}
