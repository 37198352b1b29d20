/*
 * Paints the attached widget's map itself, one pass per invalidate. Each pass reads the camera
 * from the widget's map, asks every tile layer for the tiles on screen and draws the ones already
 * loaded; a layer's callbacks invalidate, so late tiles appear on a later pass. Layers and render
 * listeners may change while a pass iterates them. The first layer is the base map, which
 * removeOverlay never removes, and attach must be called before anything is drawn.
 */
package app.map.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.OnMapRenderListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Draws the map of the widget it is attached to: the tiles of the base map and of each overlay at the map's
 * camera, then the objects of the widget's object layer by z index, routes at their width for the zoom. A tile
 * layer per source loads the tiles; each loaded tile redraws.
 */
class MapRenderer extends View implements TileLayer.TileListener {
    /**
     * Copy-on-write, so loops in onDraw and removeOverlay work on a snapshot that an add or remove
     * cannot break; list order is drawing order, base map first.
     */
    private final List<TileLayer> layers = new CopyOnWriteArrayList<>();
    private final List<OnMapRenderListener> renderListeners = new CopyOnWriteArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private InteractiveMapView view;
    private MapObjectGroup objectGroup;
    /**
     * While true, onDraw draws nothing; resume clears it and invalidates.
     */
    private boolean paused;

    MapRenderer(Context context, int themeId, Integer themeVariant) {
        super(themeId == 0 ? context : new ContextThemeWrapper(context, themeId));
        // Index 0: drawn beneath every overlay and kept by removeOverlay.
        layers.add(new TileLayer(context, new BaseMapOverlay(1), this));
    }

    /** The map scheme of the base map's tiles. */
    void setScheme(String scheme) {
        // Stored in the shared settings; refresh then drops every layer's tiles so they load
        // again.
        MapSettings.getInstance(getContext()).putSetting("MAP-SCHEME", scheme);
        refresh();
    }

    View getView() {
        return this;
    }

    void pause() {
        paused = true;
    }

    void resume() {
        paused = false;
        invalidate();
    }

    void attach(InteractiveMapView view) {
        this.view = view;
    }

    /** Loads every tile again, e.g. for a new scheme or language. */
    void refresh() {
        for (TileLayer layer : layers) {
            layer.clearTiles();
        }
        invalidate();
    }

    void setObjectGroup(MapObjectGroup group) {
        objectGroup = group;
    }

    /** The object is drawn from the object layer, which holds it. */
    void addObject(MapObjectBase renderable) {
        invalidate();
    }

    void removeObject(MapObjectBase renderable) {
        invalidate();
    }

    void addOverlay(MapOverlay overlay) {
        for (TileLayer layer : layers) {
            // An overlay equal to a source already shown is ignored, so each source gets at most
            // one tile layer.
            if (layer.getSource().equals(overlay)) {
                return;
            }
        }
        layers.add(new TileLayer(getContext(), overlay, this));
        invalidate();
    }

    boolean removeOverlay(MapOverlay overlay) {
        for (TileLayer layer : layers) {
            // indexOf > 0 keeps the base map at index 0; a match there is skipped and, with no
            // other match, false is returned.
            if (layer.getSource().equals(overlay) && layers.indexOf(layer) > 0) {
                layer.clearAll();
                layers.remove(layer);
                invalidate();
                return true;
            }
        }
        return false;
    }

    void addRenderListener(OnMapRenderListener listener) {
        // Null and duplicate listeners are ignored, so each listener is told once per pass.
        if (listener != null && !renderListeners.contains(listener)) {
            renderListeners.add(listener);
        }
    }

    void removeRenderListener(OnMapRenderListener listener) {
        renderListeners.remove(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        for (TileLayer layer : layers) {
            layer.updateTileBudget(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        HereMapView map = view == null ? null : view.getMap();
        // Nothing is drawn, and no listener told, while paused, before attach or a map, before the
        // map reports a positive tile size, or while the view has no size.
        if (paused || map == null || map.getTileSize() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Tiles first, so objects are painted over them; listeners learn whether every needed tile
        // was drawn.
        boolean complete = drawTiles(canvas, map);
        drawObjects(canvas, map);
        for (OnMapRenderListener listener : renderListeners) {
            listener.onPostDraw(complete);
        }
    }

    /** Tiles of the whole zoom level below the camera's, stretched to its scale; true when none was missing. */
    private boolean drawTiles(Canvas canvas, HereMapView map) {
        // Pixels per world unit; the loops below treat world coordinates times n as tile indices.
        double scale = map.getIntScale();
        // The floor picks the integer zoom whose tiles are used, e.g. zoom 12.7 draws zoom 12
        // tiles stretched to the larger scale.
        int zoom = (int) Math.floor(map.getZoomLevel());
        int n = 1 << zoom;
        double centerX = CoordinateUtils.toWorldX(map.getTargetCenter());
        double centerY = CoordinateUtils.toWorldY(map.getTargetCenter());
        double left = centerX - getWidth() / 2.0 / scale, top = centerY - getHeight() / 2.0 / scale;
        double right = centerX + getWidth() / 2.0 / scale, bottom = centerY + getHeight() / 2.0 / scale;
        GeoBoundingBox box = new GeoBoundingBox(CoordinateUtils.fromWorld(left, top), CoordinateUtils.fromWorld(right, bottom));
        // Ranges are clamped to 0..n-1, so no tile past the world's edge is asked for; e.g. n = 4
        // and left..right 0.3..0.6 give columns 1 and 2.
        int minX = Math.max(0, (int) Math.floor(left * n)), maxX = Math.min(n - 1, (int) Math.floor(right * n));
        int minY = Math.max(0, (int) Math.floor(top * n)), maxY = Math.min(n - 1, (int) Math.floor(bottom * n));
        boolean complete = true;
        RectF target = new RectF();
        for (TileLayer layer : layers) {
            layer.pruneTiles(zoom, box, true);
            layer.setZoomLevel(zoom);
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    // If the tile is not in yet, findTile yields no bitmap and the pass is marked
                    // incomplete; onTileUpdated redraws when it arrives.
                    layer.loadTile(x, y, zoom);
                    Tile tile = layer.findTile(x, y, zoom);
                    Bitmap bitmap = tile == null ? null : tile.getBitmap();
                    if (bitmap == null) {
                        complete = false;
                        continue;
                    }
                    // Tile x spans x/n..(x+1)/n in world units; minus the left edge, times scale,
                    // gives pixels, e.g. n = 4, left 0.3, scale 2048: tile 1 spans -102.4..409.6.
                    target.set((float) ((x / (double) n - left) * scale), (float) ((y / (double) n - top) * scale),
                            (float) (((x + 1) / (double) n - left) * scale), (float) (((y + 1) / (double) n - top) * scale));
                    canvas.drawBitmap(bitmap, null, target, paint);
                }
            }
        }
        return complete;
    }

    /** Lines for objects of several points, markers (their icon or a round mark) for the others. */
    private void drawObjects(Canvas canvas, HereMapView map) {
        if (objectGroup == null || !objectGroup.isVisible()) {
            return;
        }
        objectGroup.updateRouteWidths(map.getIntScale());
        List<MapObjectBase> sorted = new ArrayList<>();
        for (MapObject object : objectGroup.getObjects()) {
            sorted.add(MapObjectBase.wrap(object));
        }
        // Lower z index first, so higher ones land on top; the sort is stable, so equal z indices
        // keep the group's order.
        Collections.sort(sorted, (a, b) -> Integer.compare(a.getZIndex(), b.getZIndex()));
        for (MapObjectBase object : sorted) {
            // Only implementations with points can be drawn; other objects and hidden ones are
            // skipped.
            if (!(object instanceof MapObjectImpl) || !object.isVisible()) {
                continue;
            }
            MapObjectImpl impl = (MapObjectImpl) object;
            List<GeoCoordinate> points = impl.getPoints();
            // Two or more points make a polyline, exactly one a marker, none nothing.
            if (points.size() > 1) {
                Path line = new Path();
                for (GeoCoordinate point : points) {
                    PointF p = map.geoToScreen(point);
                    if (line.isEmpty()) {
                        line.moveTo(p.x, p.y);
                    } else {
                        line.lineTo(p.x, p.y);
                    }
                }
                paint.setStyle(Paint.Style.STROKE);
                // Route parts use their route's width; other lines are 6 px.
                paint.setStrokeWidth(impl instanceof RouteObjectWrapper ? ((RouteObjectWrapper) impl).getRouteHandle().getWidth() : 6);
                paint.setColor(0xcc1565c0);
                canvas.drawPath(line, paint);
            } else if (!points.isEmpty()) {
                // The same rectangle MapObjectImpl.intersects tests, so a hit matches what is
                // drawn.
                RectF bounds = impl.screenBounds(map.geoToScreen(points.get(0)));
                Bitmap icon = impl.getIcon() == null ? null : IconDecoder.decode(impl.getIcon()).toBitmap();
                if (icon != null) {
                    canvas.drawBitmap(icon, null, bounds, paint);
                } else {
                    // Without an icon, a red disc with a 3 px white ring fills the default square.
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xffd32f2f);
                    canvas.drawOval(bounds, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(3);
                    paint.setColor(0xffffffff);
                    canvas.drawOval(bounds, paint);
                }
            }
        }
    }

    /**
     * Tile callbacks only schedule a redraw; the next onDraw picks up the new bitmaps.
     */
    @Override
    public void onTileUpdated(Tile tile) {
        invalidate();
    }

    @Override
    public void onStateChanged(boolean partial) {
        invalidate();
    }

    @Override
    public void onRefresh() {
        invalidate();
    }
}
