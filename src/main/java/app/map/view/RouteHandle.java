package app.map.view;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;

import java.util.ArrayList;
import java.util.List;

/**
 * The implementation behind a public route: the map objects that draw it and its width in pixels.
 * The public MapRoute registers the lookup from itself to its handle.
 */
public class RouteHandle {

    static {
        ClassInitHelper.init(MapRoute.class);
    }

    private static Accessor<MapRoute, RouteHandle> lookup;

    private final MapRoute route;
    private final List<MapObject> mapObjects = new ArrayList<>();
    private int width;

    public RouteHandle(MapRoute route, List<GeoCoordinate> shape) {
        this.route = route;
        mapObjects.add(new MapObject(MapObject.Type.ROUTE, new RouteObjectWrapper(this, shape)) {
        });
    }

    public static void setAccessor(Accessor<MapRoute, RouteHandle> accessor) {
        lookup = accessor;
    }

    static RouteHandle forRoute(MapRoute route) {
        return lookup.get(route);
    }

    static MapRoute toMapRoute(RouteHandle handle) {
        return handle.route;
    }

    List<MapObject> getMapObjects() {
        return mapObjects;
    }

    /** A route whose width was never set. */
    boolean needsUpdate() {
        return width == 0;
    }

    int getWidth() {
        return width;
    }

    void setWidth(int width) {
        this.width = width;
    }
}
