/*
 * Hit-tests a route part first as a plain map object by its points, then against the screen
 * segments between consecutive points, widened by the route handle's width.
 */
package app.map.view;

import android.graphics.PointF;
import android.graphics.RectF;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.List;

/** The implementation behind a map object that draws part of a route. */
class RouteObjectWrapper extends MapObjectImpl {
    private final RouteHandle routeHandle;

    RouteObjectWrapper(RouteHandle routeHandle, List<GeoCoordinate> points) {
        super(points);
        this.routeHandle = routeHandle;
    }

    RouteHandle getRouteHandle() {
        return routeHandle;
    }

    /** Also where the screen rectangle meets the line drawn between consecutive points, at the route's width. */
    @Override
    boolean intersects(RectF screenRect, GeoBoundingBox geoBox) {
        // A point in the box, or a point's marker square on the rectangle, already counts.
        if (super.intersects(screenRect, geoBox)) {
            return true;
        }
        HereMapView map = map();
        if (!isVisible() || map == null || map.getViewBounds() == null) {
            return false;
        }
        // Half the width pads the rectangle on each side, e.g. width 8 grows it by 4 px; an unset
        // width of 0 still pads by 0.5.
        float half = Math.max(1, routeHandle.getWidth()) / 2f;
        RectF r = new RectF(screenRect.left - half, screenRect.top - half, screenRect.right + half, screenRect.bottom + half);
        PointF[] corners = {new PointF(r.left, r.top), new PointF(r.right, r.top), new PointF(r.right, r.bottom), new PointF(r.left, r.bottom)};
        List<GeoCoordinate> points = getPoints();
        for (int i = 1; i < points.size(); i++) {
            PointF a = map.geoToScreen(points.get(i - 1)), b = map.geoToScreen(points.get(i));
            if (r.contains(a.x, a.y)) {
                return true;
            }
            for (int c = 0; c < corners.length; c++) {
                // A segment that starts inside or crosses any edge of the padded rectangle hits; a
                // single point has no segment.
                if (GeometryUtils.segmentIntersection(a, b, corners[c], corners[(c + 1) % corners.length]) != null) {
                    return true;
                }
            }
        }
        return false;
    }
}
