package app.map.view;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

/**
 * Screen to geo projection for the viewport last set: the map's target centre sits in the middle
 * of the viewport, at the scale of the viewport's zoom and the map's tile size.
 */
public class GeoProjector {
    private final HereMapView map;
    private float zoom;
    private float width;
    private float height;

    GeoProjector(HereMapView map) {
        this.map = map;
    }

    boolean isReady() {
        return width > 0 && height > 0 && map.getTileSize() > 0;
    }

    void setViewport(float zoom, float height, float width) {
        this.zoom = zoom;
        this.height = height;
        this.width = width;
    }

    GeoCoordinate toGeoCoordinate(float x, float y) {
        int scale = CoordinateUtils.toScale(zoom, map.getTileSize());
        GeoCoordinate center = map.getTargetCenter();
        return CoordinateUtils.fromWorld(CoordinateUtils.toWorldX(center) + (x - width / 2) / scale,
                CoordinateUtils.toWorldY(center) + (y - height / 2) / scale);
    }

    GeoBoundingBox boundingBoxOf(float left, float top, float right, float bottom) {
        return new GeoBoundingBox(toGeoCoordinate(left, top), toGeoCoordinate(right, bottom));
    }

    /** The box the map's view covers when centred on the coordinate at the scale. */
    GeoBoundingBox boundingBoxAround(GeoCoordinate center, int scale) {
        double x = CoordinateUtils.toWorldX(center), y = CoordinateUtils.toWorldY(center);
        double halfWidth = map.getWidth() / 2.0 / scale, halfHeight = map.getHeight() / 2.0 / scale;
        return new GeoBoundingBox(CoordinateUtils.fromWorld(x - halfWidth, y - halfHeight),
                CoordinateUtils.fromWorld(x + halfWidth, y + halfHeight));
    }
}
