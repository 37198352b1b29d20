// Stand-in for the map SDK's GeoPolyline (com.here.android.mpa.common): a line through its points.
package com.here.android.mpa.common;

import java.util.ArrayList;
import java.util.List;

public final class GeoPolyline {
    private final List<GeoCoordinate> points;

    public GeoPolyline(List<GeoCoordinate> points) {
        this.points = new ArrayList<>(points);
    }
}
