// Stand-in for the map SDK's GeoPolygon (com.here.android.mpa.common): the public face of app.map.view.PolygonArea.
package com.here.android.mpa.common;

import app.map.view.PolygonArea;

public final class GeoPolygon {
    static {
        PolygonArea.setCaches(p -> p.impl, GeoPolygon::new);
    }

    private final PolygonArea impl;

    private GeoPolygon(PolygonArea impl) {
        this.impl = impl;
    }
}
