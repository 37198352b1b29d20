// Stand-in for the map SDK's MapRoute (com.here.android.mpa.mapping): a route line given by its shape,
// behind it an app.map.view.RouteHandle, which it registers for the library's lookup.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.List;

import app.map.view.MapObjectImpl;
import app.map.view.RouteHandle;

public class MapRoute extends MapObject {
    public enum RenderType { PRIMARY, SECONDARY }

    static {
        RouteHandle.setAccessor(r -> r.handle);
    }

    private final RenderType renderType;
    private final RouteHandle handle;

    public MapRoute(List<GeoCoordinate> shape, RenderType renderType) {
        super(Type.ROUTE, new MapObjectImpl(shape));
        this.renderType = renderType;
        this.handle = new RouteHandle(this, shape);
    }

    public RenderType getRenderType() {
        return renderType;
    }
}
