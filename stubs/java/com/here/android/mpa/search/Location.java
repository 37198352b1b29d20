// Stand-in for the map SDK's search Location (com.here.android.mpa.search): the location of a geocode match, read by
// Gson from the answer's "location" (its id, display position and address), equal to another with the same values.
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.Map;
import java.util.Objects;

public final class Location {
    private String locationId;
    private GeoCoordinate displayPosition;
    private Map<String, String> address;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Location)) {
            return false;
        }
        Location other = (Location) o;
        return Objects.equals(locationId, other.locationId) && Objects.equals(displayPosition, other.displayPosition)
                && Objects.equals(address, other.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(locationId, displayPosition, address);
    }
}
