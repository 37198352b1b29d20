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
 * The renderer as HereMapView sees it. Several names serve other purposes: onStart reloads the
 * content, onResume tells of a camera change, onDestroy renders now, onPause asks for a redraw and
 * getZIndex gives the tile size in pixels.
 */
public interface MapLayerController {
    void addRoute(MapRoute route);
    void onStart();
    void onPause();
    void onResume();
    void onStop();
    void onDestroy();
    boolean addObject(MapObject obj);
    void removeObject(MapObject obj);
    void removeRoute(MapRoute route);
    boolean addListener(MapOverlay observer);
    boolean removeListener(MapOverlay observer);
    void setEnabled(boolean enable);
    int getZIndex();
    void animateTo(Map.Animation animType, boolean clear);
    List<ViewObject> getObjectsAt(PointF point);
    List<ViewObject> getObjectsIn(RectF rect);
    boolean onTouch(MotionEvent event);
}
