package app.map.view;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;

import java.util.ArrayList;
import java.util.List;

/** The implementation behind a plain map object (a marker), placed by its points. */
public class MapObjectImpl extends MapObjectBase {
    /** The side of the square a marker without an icon is drawn in, in pixels. */
    static final int MARKER_SIZE = 24;
    private final List<GeoCoordinate> points;
    private int zIndex;
    private boolean visible = true;
    private Image icon;

    public MapObjectImpl(List<GeoCoordinate> points) {
        this.points = new ArrayList<>(points);
    }

    List<GeoCoordinate> getPoints() {
        return points;
    }

    public void setIcon(Image icon) {
        this.icon = icon;
    }

    public Image getIcon() {
        return icon;
    }

    /** Where the marker at a screen point is drawn: its icon, or the default square, centred there. */
    RectF screenBounds(PointF at) {
        Bitmap bitmap = icon == null ? null : IconDecoder.decode(icon).toBitmap();
        float w = bitmap == null ? MARKER_SIZE : bitmap.getWidth(), h = bitmap == null ? MARKER_SIZE : bitmap.getHeight();
        return new RectF(at.x - w / 2, at.y - h / 2, at.x + w / 2, at.y + h / 2);
    }

    /** The map the object is on, or the map of the widget showing it; null when neither. */
    HereMapView map() {
        return mapViewRef.get() != null ? mapViewRef.get() : viewRef.get() != null ? viewRef.get().getMap() : null;
    }

    /**
     * A visible object with a point inside the box, or, once on a map or widget that can project it, drawn
     * across the screen rectangle.
     */
    @Override
    boolean intersects(RectF screenRect, GeoBoundingBox geoBox) {
        if (visible) {
            HereMapView map = map();
            for (GeoCoordinate point : points) {
                if (geoBox.contains(point)) {
                    return true;
                }
                if (map != null && map.getViewBounds() != null && RectF.intersects(screenBounds(map.geoToScreen(point)), screenRect)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    @Override
    public int getZIndex() {
        return zIndex;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
