// Stand-in for the map SDK's MapState (com.here.android.mpa.mapping): the camera a transform ended at.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;

public final class MapState {
    private final float tilt;
    private final float orientation;
    private final double zoomLevel;
    private final GeoCoordinate center;

    public MapState(float tilt, float orientation, double zoomLevel, GeoCoordinate center) {
        this.tilt = tilt;
        this.orientation = orientation;
        this.zoomLevel = zoomLevel;
        this.center = center;
    }
}
