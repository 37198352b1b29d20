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

    public GeoCoordinate getCenter() {
        return new GeoCoordinate((topLeft.getLatitude() + bottomRight.getLatitude()) / 2,
                (topLeft.getLongitude() + bottomRight.getLongitude()) / 2);
    }

    /** In degrees of longitude. */
    public double getWidth() {
        return bottomRight.getLongitude() - topLeft.getLongitude();
    }

    /** In degrees of latitude. */
    public double getHeight() {
        return topLeft.getLatitude() - bottomRight.getLatitude();
    }

    /** A box that covers no area, such as (0,0)-(0,0). */
    public boolean isEmpty() {
        return getWidth() <= 0 || getHeight() <= 0;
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
