package app.map.view;

import android.graphics.RectF;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

/** The implementation behind a plain map object (a marker), placed by its points. */
public class MapObjectImpl extends MapObjectGroupBase {
    private final List<GeoCoordinate> points;
    private int zIndex;
    private boolean visible = true;

    public MapObjectImpl(List<GeoCoordinate> points) {
        this.points = new ArrayList<>(points);
    }

    /** A visible object with a point inside the box. */
    @Override
    boolean intersects(RectF screenRect, GeoBoundingBox geoBox) {
        if (visible) {
            for (GeoCoordinate point : points) {
                if (geoBox.contains(point)) {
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
