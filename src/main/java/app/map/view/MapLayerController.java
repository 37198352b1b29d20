/*
 * The contract HereMapView drives its renderer through. It covers adding and removing objects,
 * routes and overlays, redraw, reload and lifecycle calls, animation, enabling, hit testing at a
 * point or within a rectangle, and forwarding touch events.
 */
package app.map.view;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;

import java.util.List;

/**
 * The renderer as HereMapView sees it. onResume tells of a camera change.
 */
public interface MapLayerController {
    void addRoute(MapRoute route);
    void reloadContent();
    void requestRedraw();
    void onResume();
    void onStop();
    void renderNow();
    boolean addObject(MapObject obj);
    void removeObject(MapObject obj);
    void removeRoute(MapRoute route);
    boolean addOverlay(MapOverlay overlay);
    boolean removeOverlay(MapOverlay overlay);
    void setEnabled(boolean enable);
    /** The tile size in pixels. */
    int getTileSize();
    void animateTo(Map.Animation animType, boolean clear);
    List<ViewObject> getObjectsAt(PointF point);
    List<ViewObject> getObjectsIn(RectF rect);
    boolean onTouch(MotionEvent event);
}
