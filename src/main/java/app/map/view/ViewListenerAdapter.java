/*
 * Each MapLayerController call is mapped onto the InteractiveMapView. Several calls (renderNow,
 * setEnabled, animateTo) reduce to the same redraw of the view and its renderer. getTileSize
 * reports a fixed 256 px tile. onTouch returns false, so this adapter never consumes touch events
 * itself.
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
 * The widget as the map's renderer: camera changes redraw it, and a change while a finger moves the map opens a
 * transform, which the redraw asked for at the end of the gesture closes. Objects join and leave its object
 * layer, overlays go to its MapRenderer, hit tests to the widget.
 */
class ViewListenerAdapter implements MapLayerController {
    /**
     * Tile edge in pixels, reported by getTileSize.
     */
    static final int TILE_SIZE = 256;
    private final InteractiveMapView view;

    ViewListenerAdapter(InteractiveMapView view) {
        this.view = view;
    }

    /**
     * The renderer is invalidated only when one is attached. The view itself is always
     * invalidated.
     */
    private void redraw() {
        view.invalidate();
        if (view.mapRenderer != null) {
            view.mapRenderer.invalidate();
        }
    }

    @Override
    public void addRoute(MapRoute route) {
        view.addRoute(route);
    }

    @Override
    public void removeRoute(MapRoute route) {
        view.removeRoute(route);
    }

    @Override
    public void reloadContent() {
        view.refreshRenderer();
    }

    @Override
    public void requestRedraw() {
        // Closes the transform before redrawing, so the redraw is not inside an open transform.
        view.notifyTransformEnd();
        redraw();
    }

    @Override
    public void onResume() {
        // The map may be null. A transform is opened only while a gesture is moving the map.
        if (view.map != null && view.map.getTouchState().interacting) {
            view.notifyTransformStart();
        }
        redraw();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void renderNow() {
        redraw();
    }

    @Override
    public boolean addObject(MapObject obj) {
        // Added to both the object layer and the renderer; removeObject mirrors these two steps.
        // Unlike redraw, this expects a renderer to be attached.
        view.objectLayer.addObject(obj);
        view.mapRenderer.addObject(MapObjectBase.wrap(obj).getRenderable());
        // Always reports success.
        return true;
    }

    @Override
    public void removeObject(MapObject obj) {
        view.objectLayer.removeObject(obj);
        view.mapRenderer.removeObject(MapObjectBase.wrap(obj).getRenderable());
    }

    @Override
    public boolean addOverlay(MapOverlay overlay) {
        view.mapRenderer.addOverlay(overlay);
        return true;
    }

    @Override
    public boolean removeOverlay(MapOverlay overlay) {
        // Passes on the renderer's answer as to whether the overlay was there.
        return view.mapRenderer.removeOverlay(overlay);
    }

    @Override
    public void setEnabled(boolean enable) {
        redraw();
    }

    @Override
    public int getTileSize() {
        return TILE_SIZE;
    }

    @Override
    public void animateTo(Map.Animation animType, boolean clear) {
        // The animation type and clear flag are ignored; only a redraw happens.
        redraw();
    }

    @Override
    public List<ViewObject> getObjectsAt(PointF point) {
        return view.getObjectsAt(point);
    }

    @Override
    public List<ViewObject> getObjectsIn(RectF rect) {
        return view.getObjectsIn(rect);
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        // Reports the event as not consumed.
        return false;
    }
}
