/*
 * Keeps an area's vertices in its own list and derives the box around them, while each subclass
 * decides what counts as inside. The list is copied once at construction, then read and edited
 * through the getters.
 */
package app.map.view;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

/** An area given by its vertices, in order. */
public abstract class BaseArea {
    private final List<GeoCoordinate> points;

    BaseArea() {
        this(new ArrayList<GeoCoordinate>());
    }

    BaseArea(List<GeoCoordinate> points) {
        // Copies the caller's list, so later changes to that list leave the area alone.
        this.points = new ArrayList<>(points);
    }

    public List<GeoCoordinate> getPoints() {
        // Returns the internal list itself, so adding or removing through it changes the area and
        // its bounding box.
        return points;
    }

    public GeoCoordinate getPoint(int index) {
        return points.get(index);
    }

    public int getPointCount() {
        return points.size();
    }

    /** The smallest box around the vertices; (0,0)-(0,0) when there are none. */
    public GeoBoundingBox getBoundingBox() {
        if (points.isEmpty()) {
            return new GeoBoundingBox(new GeoCoordinate(0, 0), new GeoCoordinate(0, 0));
        }
        // Each extreme starts at the opposite limit, so the first vertex sets all four.
        double north = -90, south = 90, west = 180, east = -180;
        for (GeoCoordinate p : points) {
            north = Math.max(north, p.getLatitude());
            south = Math.min(south, p.getLatitude());
            west = Math.min(west, p.getLongitude());
            east = Math.max(east, p.getLongitude());
        }
        // Points (10, 20) and (-5, 30) give north 10, south -5, west 20, east 30, so the corners
        // are (10, 20) and (-5, 30).
        return new GeoBoundingBox(new GeoCoordinate(north, west), new GeoCoordinate(south, east));
    }

    public abstract boolean contains(GeoCoordinate coordinate);
}
