package app.map.view;

import android.graphics.RectF;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

/**
 * World coordinates: Web Mercator scaled to 0..1 on both axes, x eastwards from longitude -180 and
 * y southwards from the northern limit of the projection.
 */
final class CoordinateUtils {
    private static final double MAX_LATITUDE = 85.0511287798066;

    private CoordinateUtils() {
    }

    static double toWorldX(GeoCoordinate c) {
        return (c.getLongitude() + 180) / 360;
    }

    static double toWorldY(GeoCoordinate c) {
        double sin = Math.sin(Math.toRadians(clampLatitude(c.getLatitude())));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double toLongitude(double worldX) {
        return worldX * 360 - 180;
    }

    static double toLatitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }

    static GeoCoordinate fromWorld(double worldX, double worldY) {
        return new GeoCoordinate(toLatitude(worldY), toLongitude(worldX));
    }

    /** Pixels per world unit: the tile size doubled at each zoom level. */
    static int toScale(double zoom, int tileSize) {
        return (int) (tileSize * Math.pow(2, zoom));
    }

    static double clampLatitude(double latitude) {
        return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
    }

    /** Into -180..180, e.g. 190 gives -170. */
    static double normalizeLongitude(double longitude) {
        return ((longitude + 180) % 360 + 360) % 360 - 180;
    }

    static RectF toWorldRect(GeoBoundingBox box) {
        return new RectF((float) toWorldX(box.getTopLeft()), (float) toWorldY(box.getTopLeft()),
                (float) toWorldX(box.getBottomRight()), (float) toWorldY(box.getBottomRight()));
    }

    /** The area of tile (x, y) at a zoom; bounds a tile already has are kept. */
    static GeoBoundingBox computeBounds(int x, int y, int zoom, GeoBoundingBox bounds) {
        if (bounds != null) {
            return bounds;
        }
        double size = 1 << zoom;
        return new GeoBoundingBox(fromWorld(x / size, y / size), fromWorld((x + 1) / size, (y + 1) / size));
    }

    static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
