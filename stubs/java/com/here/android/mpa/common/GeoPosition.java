// Stand-in for the map SDK's GeoPosition (com.here.android.mpa.common), which is not served here: a position
// fix, of which the map widget reads the coordinate.
package com.here.android.mpa.common;

public class GeoPosition {
    private final GeoCoordinate coordinate;

    public GeoPosition(GeoCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }
}
