package app.map.view;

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
}
