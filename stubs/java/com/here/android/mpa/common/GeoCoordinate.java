// Stand-in for the map SDK's GeoCoordinate (com.here.android.mpa.common), which is not served here:
// a latitude/longitude pair with the great-circle distance between two of them.
package com.here.android.mpa.common;

/**
 * The constructor here accepts any values, while the library's GeoCoordinate throws
 * IllegalArgumentException for an out-of-range latitude or longitude.
 */
public class GeoCoordinate {

    private static final double EARTH_RADIUS_M = 6371000;

    private final double latitude;
    private final double longitude;

    public GeoCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Metres to the other point (haversine). */
    public double distanceTo(GeoCoordinate other) {
        double dLat = Math.toRadians(other.latitude - latitude);
        double dLon = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(other.latitude))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GeoCoordinate)) {
            return false;
        }
        GeoCoordinate other = (GeoCoordinate) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }
}
