/*
 * Describes a polygon area over BaseArea's points, with static lookup and creator hooks installed
 * by setCaches. It converts an area to a closed polyline, and tests whether a point is inside by
 * casting a ray from it and counting edge crossings.
 */
package app.map.view;

import android.graphics.PointF;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolygon;
import com.here.android.mpa.common.GeoPolyline;

import java.util.ArrayList;
import java.util.List;

public class PolygonArea extends BaseArea {

    static {
        ClassInitHelper.init(GeoPolygon.class);
    }

    private static Accessor<GeoPolygon, PolygonArea> lookup;
    private static Converter<GeoPolygon, PolygonArea> creator;

    public PolygonArea() {
    }

    public static PolygonArea find(GeoPolygon polygon) {
        // Returns null until setCaches has installed a lookup.
        return lookup != null ? lookup.get(polygon) : null;
    }

    public static void setCaches(Accessor<GeoPolygon, PolygonArea> accessor,
            Converter<GeoPolygon, PolygonArea> creator) {
        lookup = accessor;
        PolygonArea.creator = creator;
    }

    public PolygonArea(List<GeoCoordinate> points) {
        super(points);
    }
    
    public static GeoPolyline toPolyline(PolygonArea area) {
        List<GeoCoordinate> coordinates = new ArrayList<GeoCoordinate>(area.getPoints());
        // Repeats the first point to close the ring; an area without points throws
        // IndexOutOfBoundsException here.
        coordinates.add(coordinates.get(0));
        return new GeoPolyline(coordinates);
    }
    
    @Override
    public boolean contains(GeoCoordinate coordinate) {
        
         // 1. Check if coordinate is in bounding box
        if (!this.getBoundingBox().contains(coordinate)) {
            return false;
        }

        // 2. We need the deltas in lon/lat
        double maxLon = -180.;
        double minLon = 180.;
        for (GeoCoordinate coord : this.getPoints()) {
            if (coord.getLongitude() <= minLon) {
                minLon = coord.getLongitude();
            }
            if (coord.getLongitude() >= maxLon) {
                maxLon = coord.getLongitude();
            }
        }

        // The span in longitude. The point passed the bounding box test, so its longitude is at
        // least minLon, and adding this span puts the ray's end at or past maxLon.
        double maxDelta = maxLon - minLon;
        
        PointF p1 = new PointF(
                (float)coordinate.getLongitude(),
                (float)coordinate.getLatitude());

        // The ray runs diagonally, adding the same span to latitude as to longitude.
        PointF p2 = new PointF(
                (float)(coordinate.getLongitude() + maxDelta),
                (float)(coordinate.getLatitude() + maxDelta));
        
        int intersectsCount = 0;
        
        for (int i = 0; i < this.getPointCount(); i++) {
            GeoCoordinate edgeStart = this.getPoint(i);
            GeoCoordinate edgeEnd;
            
            // The last edge wraps back to the first point.
            if (i == this.getPointCount() - 1) {
                edgeEnd = this.getPoint(0);
            } else {
                edgeEnd = this.getPoint(i + 1);
            }
            
            PointF p3 = new PointF((float)edgeStart.getLongitude(), (float)edgeStart.getLatitude());
            PointF p4 = new PointF((float)edgeEnd.getLongitude(), (float)edgeEnd.getLatitude());
            
            PointF result = GeometryUtils.segmentIntersection(p3,  p4, p1, p2);
            // Each non-null intersection counts as one crossing. For example, with a rectangle
            // spanning lon 0–4 and lat 0–2 and the point (1, 1), the span is 4 and the ray ends at
            // (5, 5). It crosses only the top edge, at (2, 2), so the count is 1 and the point is
            // inside.
            if (result != null) {
                intersectsCount++;
            }
        }
        
        // An odd number of edge crossings means the point lies inside
        return intersectsCount % 2 == 0 ? false : true;
    }
}
