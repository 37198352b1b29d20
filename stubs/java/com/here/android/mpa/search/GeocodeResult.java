// Stand-in for the map SDK's GeocodeResult (com.here.android.mpa.search): the public face of app.map.view.GeocodeMatch.
package com.here.android.mpa.search;

import app.map.view.GeocodeMatch;

public final class GeocodeResult {
    static {
        GeocodeMatch.setCaches(r -> r.impl, GeocodeResult::new);
    }

    private final GeocodeMatch impl;

    private GeocodeResult(GeocodeMatch impl) {
        this.impl = impl;
    }
}
