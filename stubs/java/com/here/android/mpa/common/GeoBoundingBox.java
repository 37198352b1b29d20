// Stand-in for the map SDK's GeoBoundingBox (com.here.android.mpa.common), which is not served here:
// a box given by its top-left (north-west) and bottom-right (south-east) corners.
package com.here.android.mpa.common;

public class GeoBoundingBox {

    private final GeoCoordinate topLeft;
    private final GeoCoordinate bottomRight;

    public GeoBoundingBox(GeoCoordinate topLeft, GeoCoordinate bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public GeoCoordinate getTopLeft() {
        return topLeft;
    }

    public GeoCoordinate getBottomRight() {
        return bottomRight;
    }

    @Override
    public String toString() {
        return "[" + topLeft + "][" + bottomRight + "]";
    }

    /** Edges included. */
    public boolean contains(GeoCoordinate c) {
        return c.getLatitude() <= topLeft.getLatitude() && c.getLatitude() >= bottomRight.getLatitude()
                && c.getLongitude() >= topLeft.getLongitude() && c.getLongitude() <= bottomRight.getLongitude();
    }
}
