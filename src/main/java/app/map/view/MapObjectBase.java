package app.map.view;

import android.graphics.RectF;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapObject;

import java.lang.ref.WeakReference;

/**
 * The implementation behind every public map object, with the map it is on. The public MapObject
 * registers the lookup from itself to its implementation.
 */
public abstract class MapObjectBase {

    static {
        ClassInitHelper.init(MapObject.class);
    }

    private static Accessor<MapObject, MapObjectBase> lookup;

    WeakReference<HereMapView> mapViewRef = new WeakReference<>(null);
    WeakReference<InteractiveMapView> viewRef = new WeakReference<>(null);

    public static void setAccessor(Accessor<MapObject, MapObjectBase> accessor) {
        lookup = accessor;
    }

    static MapObjectBase wrap(MapObject object) {
        return lookup.get(object);
    }

    static MapObjectBase getGroup(MapContainer container) {
        return wrap(container);
    }

    void setMap(HereMapView map) {
        mapViewRef = new WeakReference<>(map);
    }

    /** The widget showing the object, or null to leave it. */
    void attach(InteractiveMapView view) {
        viewRef = new WeakReference<>(view);
    }

    /** What the widget's renderer draws for this object. */
    MapObjectBase getRenderable() {
        return this;
    }

    /** Whether the object lies in the screen rectangle, whose geo box is given beside it. */
    boolean intersects(RectF screenRect, GeoBoundingBox geoBox) {
        return false;
    }

    void sortObjects() {
    }

    public abstract void setZIndex(int zIndex);

    public abstract int getZIndex();

    public abstract boolean isVisible();

    public abstract void setVisible(boolean visible);
}
