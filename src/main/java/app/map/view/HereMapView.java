/*
 * Keeps a map camera's state (center, zoom, padding, tile size) in a ViewState and turns center,
 * zoom, pan, scroll and fit-to-bounds requests into world coordinates that applyCamera writes back
 * and passes on to the renderer. Each such move goes through animateTo. It clamps the target so
 * the viewport stays inside the 0 to 1 world, then either applies it at once or sets up twenty
 * per-frame steps that stepAnimation plays through a Handler. Objects and overlays are kept
 * locally as well as handed to the renderer, so they can be replayed when the engine becomes ready
 * or a renderer is set. Screen and geographic points convert through the target center, the
 * integer scale and the view bounds. Scheme and label-language settings live in a shared settings
 * store, and changing them reloads renderer content.
 */
package app.map.view;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.common.ViewRect;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.mapping.PositionIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class HereMapView implements MapViewContract {

    /**
     * Bounding box with both corners at the same point; ViewState starts with it, and
     * getViewBoundingBox treats an empty box as a signal to compute the box live from the engine.
     */
    private static final GeoBoundingBox EMPTY_BOUNDS = new GeoBoundingBox(new GeoCoordinate(0, 0), new GeoCoordinate(0, 0));
    /**
     * Shared marker array for "no padding". onSurfaceSizeChanged tests padding by reference
     * against it, so only arrays built by setPadding are re-applied; getPadding hands out copies
     * so this array is not exposed.
     */
    private static final int[] ZERO_PADDING = {0, 0, 0, 0};
    /**
     * Off-screen sentinel at (-1, -1). onSurfaceSizeChanged replaces any pivot outside the
     * surface, so this value never survives a sizing pass.
     */
    private static final PointF INVALID_POINT = new PointF(-1, -1);
    /**
     * Set by setCenter when padding exists but the view has no size yet; onSurfaceSizeChanged
     * re-centers once a size is known and then clears it.
     */
    private boolean pendingRecenter;
    private boolean animationsEnabled;
    /**
     * World-space center last written by applyCamera or by the non-ready branch of setCenter.
     */
    private double worldCenterX;
    private double worldCenterY;
    /**
     * Overlays are remembered even when the renderer refuses them, so setRenderer and
     * onEngineReady can register them again; the set keeps each overlay once.
     */
    private HashSet<MapOverlay> overlays = new HashSet<>();
    private ViewState viewState = new ViewState();
    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop is
     * iterating.
     */
    private CopyOnWriteArrayList<Map.OnSchemeChangedListener> schemeListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Map.OnTransformListener> transformListeners = new CopyOnWriteArrayList<>();
    /**
     * Screen point the map pivots around; padding moves it to the middle of the padded area.
     */
    private PointF pivotPoint = INVALID_POINT;
    /**
     * Null until bounds are set; getWidth and getHeight report 0 while it is null, which makes
     * hasSize false.
     */
    private RectF viewBounds;
    /**
     * default touch rectangle size
     */
    private int touchWidth = 51, touchHeight = 51;
    /**
     * Starts as a renderer that ignores every call, so calls made before setRenderer do nothing.
     */
    MapLayerController renderer = new NoOpRenderer();
    private Tracker tracker = TrackerFactory.create();
    private TouchState touchState = new TouchState();
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * Posted by finishGesture and cancelled by applyCamera, so a camera move drops any pending
     * deferred update.
     */
    private Runnable updateTask = new DeferredUpdateTask(this);
    Handler handler = new Handler();
    private Runnable animationStepTask = new AnimationStepTask(this);
    /**
     * State for a linear animation. The start values are advanced in place by the step values on
     * each frame, and animationFrames counts the frames left.
     */
    private double animStartX;
    private double animStartY;
    private double animStartZoom;
    private double animZoomStep;
    private double animStepX;
    private double animStepY;
    int animationFrames;
    /**
     * Objects keyed by the hashCode of their MapObjectBase wrapper; addObject and removeObject
     * must use the same key for removal to work.
     */
    private SparseArray<MapObject> objectsById = new SparseArray<>();

    private double scaleLimit = 1000;
    private PositionIndicator positionIndicator;
    private Context context = AppContext.get();
    /**
     * Projection engine that converts between screen rectangles and geographic boxes; several
     * getters depend on it being ready.
     */
    private GeoProjector mapEngine = new GeoProjector(this);
    private Map.InfoBubbleAdapter infoBubbleAdapter;

    /**
     * Cancels any queued animation frame before forcing a render, so no further steps run after
     * the final position.
     */
    private void stopAnimation() {
        handler.removeCallbacks(animationStepTask);
        renderer.renderNow();
    }

    /**
     * Returns the view center, or the off-screen sentinel when the view has no size.
     */
    private PointF computeCenterPoint() {
        if (hasSize()) {
            return new PointF(getWidth() / 2f, getHeight() / 2f);
        } else {
            return INVALID_POINT;
        }
    }

    private boolean hasPadding() {
        return viewState.padding[0] != 0
                || viewState.padding[1] != 0
                || viewState.padding[2] != 0
                || viewState.padding[3] != 0;
    }

    private boolean hasSize() {
        return getHeight() > 0 && getWidth() > 0;
    }

    /**
     * Strict comparisons: padding that sums exactly to the width or height does not fit. For
     * example, left 500 and right 500 on a 1000-pixel width fails.
     */
    private boolean paddingFits() {
        return viewState.padding[0] + viewState.padding[2] < getWidth()
                && viewState.padding[1] + viewState.padding[3] < getHeight();
    }

    /**
     * Advances one linear-animation frame and returns true while frames remain. Steps hold (old
     * minus new) / 20, so subtracting them moves toward the target. For example, going from x 0.5
     * to 0.6 gives a step of -0.005, and after 20 frames x is 0.6.
     */
    final boolean stepAnimation() {
        if (animationFrames > 0) {
            // Assigns the advanced value back into the start fields, so each call continues from
            // the previous frame.
            double x = animStartX -= animStepX;
            double y = animStartY -= animStepY;
            double zoom = animStartZoom += animZoomStep;
            animationFrames--;

            animateTo(x, y, zoom, Map.Animation.NONE, true);
            return true;
        } else {
            animateTo(animStartX, animStartY, animStartZoom, Map.Animation.NONE, true);
            stopAnimation();
            return false;
        }
    }

    /**
     * Replays every stored object into the current renderer, iterating the sparse array by index.
     */
    private void renderStoredObjects() {
        for (int i = 0; i < objectsById.size(); i++) {
            renderer.addObject(objectsById.valueAt(i));
        }
    }

    private void renderAllOverlays() {
        for (MapOverlay overlay : overlays) {
            renderer.addOverlay(overlay);
        }
    }

    @Override
    public GeoBoundingBox getVisibleBoundingBox() {
        return viewState.getVisibleBoundingBox();
    }

    @Override
    public GeoCoordinate getVisibleCenter() {
        return viewState.getVisibleCenter();
    }

    /**
     * Zero until view bounds are set.
     */
    @Override
    public float getWidth() {
        if (viewBounds == null) {
            return 0;
        } else {
            return viewBounds.width();
        }
    }

    @Override
    public int getIntScale() {
        return viewState.getScale();
    }

    @Override
    public double getZoomLevel() {
        return viewState.getZoomLevel();
    }

    @Override
    public void refresh() {
        renderer.renderNow();
    }

    /**
     * Always reports true, even when setPrimaryLanguage rejects the locale's tag.
     */
    @Override
    public boolean resetPrimaryLanguage() {
        setPrimaryLanguage(LocaleUtils.getLocale());
        return true;
    }

    /**
     * Returns a snapshot so callers cannot change the live state; see copy for what it keeps.
     */
    public ViewState getViewState() {
        return viewState.copy();
    }

    protected Context getContext() {
        return context;
    }

    public RectF getViewBounds() {
        return viewBounds;
    }

    public float getHeight() {
        if (viewBounds == null) {
            return 0.0f;
        } else {
            return viewBounds.height();
        }
    }

    public Map.InfoBubbleAdapter getInfoBubbleAdapter() {
        return infoBubbleAdapter;
    }

    @Override
    public String getPrimaryLanguage() {
        return MapSettings.getInstance().getSetting("PRIMARY-LANGUAGE");
    }

    public String getMapScheme() {
        return MapSettings.getInstance().getSetting("MAP-SCHEME");
    }

    /**
     * Builds a new list on each call, so callers may change it freely; the names here are not
     * checked against the stored scheme setting.
     */
    @Override
    public List<String> getAvailableSchemes() {
        List<String> result = new ArrayList<>();
        result.add("normal.day");
        result.add("satellite.day");
        result.add("terrain.day");
        result.add("hybrid.day");
        result.add("normal.day.grey");
        return result;
    }

    public String getSecondaryLanguage() {
        return MapSettings.getInstance().getSetting("SECONDARY-LANGUAGE");
    }

    /**
     * Returns the live list, not a copy; changes made through it affect this map.
     */
    public CopyOnWriteArrayList<Map.OnTransformListener> getTransformListeners() {
        return transformListeners;
    }

    /**
     * Returns a copy of the current padding as left, top, right, bottom.
     */
    public int[] getPadding() {
        return Arrays.copyOf(viewState.padding, viewState.padding.length);
    }

    /**
     * Get position indicator for map, creating it on first use.
     */
    @Override
    public PositionIndicator getPositionIndicator() {
        // Created on first request and then reused for later calls.
        if (positionIndicator == null) {
            positionIndicator = PositionIndicatorImpl.create(new PositionIndicatorImpl(context, this));
        }
        return positionIndicator;
    }

    @Override
    public GeoBoundingBox getViewportBoundingBox() {
        return viewState.getViewBoundingBox();
    }

    @Override
    public int getTileSize() {
        return viewState.getTileSize();
    }

    /**
     * Returns a copy so callers cannot move the pivot by changing the returned point.
     */
    public PointF getPivotPoint() {
        return new PointF(pivotPoint.x, pivotPoint.y);
    }

    @Override
    public GeoProjector getMapEngine() {
        return mapEngine;
    }

    @Override
    public void onEngineReady() {
        // The tile size takes the renderer's. Stored objects and overlays are then replayed,
        // because adds made earlier may have gone to a renderer that ignored them.
        viewState.setTileSize(renderer.getTileSize());
        renderStoredObjects();
        renderAllOverlays();
    }

    /**
     * Null is ignored.
     */
    @Override
    public void setCenterPoint(PointF pp) {
        if (pp == null) {
            return;
        }
        // Clearing padding to the shared zero array also stops onSurfaceSizeChanged from
        // re-applying padding and moving this pivot.
        this.viewState.padding = ZERO_PADDING;
        pivotPoint = new PointF(pp.x, pp.y);
    }

    TouchState getTouchState() {
        return touchState;
    }

    @Override
    public GeoCoordinate getTargetCenter() {
        return viewState.getCenter();
    }

    public double getWorldCenterX() {
        return worldCenterX;
    }

    public double getWorldCenterY() {
        return worldCenterY;
    }


    /**
     * Assigns the renderer implementation and registers the overlays with it.
     */
    @Override
    public void setRenderer(MapLayerController renderer) {
        // Only overlays are replayed here; stored objects reach a new renderer through
        // onEngineReady.
        this.renderer = renderer;
        renderAllOverlays();
    }


    /**
     * Changes current map scheme to new one, using its string scheme identifier parameter.
     * See {@link #getAvailableSchemes()} for complete list.
     *
     * @param schemeName ID of scheme to load
     */
    public void setMapScheme(String schemeName) {
        // contentEquals throws on a null scheme name.
        String current = MapSettings.getInstance().getSetting("MAP-SCHEME");
        // Nothing happens, including the tracking and listener calls, when the scheme is
        // unchanged.
        if (!schemeName.contentEquals(current)) {
            MapSettings.getInstance().putSetting("MAP-SCHEME", schemeName);
            tracker.trackSchemeChange(current, schemeName);
            renderer.reloadContent();
            notifySchemeChanged(schemeName);
        }
    }

    @Override
    public void setZoomLevel(double level) {
        // Exact equality check; an unchanged level causes no renderer calls.
        if (viewState.getZoomLevel() == level) {
            return;
        }
        renderer.onResume();
        // ViewState ignores levels outside 2 to 20, yet the renderer is still resumed and asked to
        // render.
        viewState.setZoomLevel(level);
        renderer.renderNow();
    }

    /**
     * Returns false and stores nothing when the first bounds are all zero, or when the bounds
     * equal the current ones. Otherwise it returns true.
     */
    @Override
    public boolean setViewBounds(float left, float top, float right, float bottom) {
        if (viewBounds == null && left == 0 && right == 0 && top == 0 && bottom == 0) {
            return false;
        }
        if (viewBounds != null && viewBounds.left == left && viewBounds.top == top && viewBounds.right == right && viewBounds.bottom == bottom) {
            return false;
        }
        if (viewBounds == null) {
            viewBounds = new RectF(left, top, right, bottom);
        } else {
            // Updates the existing rectangle in place; if that rectangle came from
            // setViewBounds(RectF), the caller's object changes too.
            viewBounds.set(left, top, right, bottom);
        }
        return true;
    }


    /**
     * Measures from the middle of the view bounds, not from the pivot. With width 1000, x 600 and
     * scale 1000, the world x is the center plus 0.1. Returns null when there is no target center
     * or no bounds.
     */
    public GeoCoordinate screenToGeo(PointF screenPoint) {

        if (screenPoint == null) {
            throw new NullPointerException("PointF is out of range.");
        }

        if (getTargetCenter() != null && getViewBounds() != null) {
            double centerWorldX = CoordinateUtils.toWorldX(getTargetCenter());
            double screenX = screenPoint.x;
            double viewBoundsHalfWidth = getViewBounds().width() / 2;
            double scaleX = getIntScale();
            double resultX = CoordinateUtils.toLongitude(centerWorldX + (screenX - viewBoundsHalfWidth) / scaleX);

            double centerWorldY = CoordinateUtils.toWorldY(getTargetCenter());
            double screenY = screenPoint.y;
            double viewBoundsHalfHeight = getViewBounds().height() / 2;
            double scaleY = getIntScale();
            double resultY = CoordinateUtils.toLatitude(centerWorldY + (screenY - viewBoundsHalfHeight) / scaleY);
            // GeoCoordinate takes latitude first, so the Y result comes before the X result.
            return new GeoCoordinate(resultY, resultX);
        } else {
            return null;
        }
    }


    /**
     * Renderer that does nothing, used until a real one is assigned.
     */
    private class NoOpRenderer implements MapLayerController {

        @Override
        public void addRoute(MapRoute route) {
        }

        @Override
        public void reloadContent() {
        }

        @Override
        public void requestRedraw() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void renderNow() {
        }

        /**
         * Returns false, so addObject reports failure until a real renderer is set, though it
         * still stores the object.
         */
        @Override
        public boolean addObject(MapObject obj) {
            return false;
        }

        @Override
        public void removeObject(MapObject obj) {
        }

        @Override
        public void removeRoute(MapRoute route) {
        }

        @Override
        public boolean addOverlay(MapOverlay overlay) {
            return false;
        }

        @Override
        public boolean removeOverlay(MapOverlay overlay) {
            return false;
        }

        @Override
        public void setEnabled(boolean enable) {
        }

        /**
         * A tile size of 0 makes offsetCenterForPadding return its input unchanged.
         */
        @Override
        public int getTileSize() {
            return 0;
        }

        @Override
        public void animateTo(Map.Animation animType, boolean clear) {
        }

        @Override
        public List<ViewObject> getObjectsAt(PointF point) {
            // Returns null rather than an empty list, so callers of getViewObjectsAt must handle
            // null.
            return null;
        }

        @Override
        public List<ViewObject> getObjectsIn(RectF rect) {
            return null;
        }

        @Override
        public boolean onTouch(MotionEvent event) {
            return false;
        }
    }


    @Override
    public void requestRedraw() {
        renderer.requestRedraw();
    }

    /**
     * Converts each point in order, so the result has the same length and order as the input.
     */
    public List<PointF> geoListToScreen(List<GeoCoordinate> geoList) {
        List<PointF> result = new ArrayList<>();
        for (int i = 0; i < geoList.size(); i++) {
            result.add(geoToScreen(geoList.get(i)));
        }
        return result;
    }
    /**
     * Returns false only for null or empty input; otherwise true whatever each removal does.
     */
    @Override
    public boolean removeObjects(List<MapObject> list) {
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (MapObject obj : list) {
            removeObject(obj);
        }
        return true;
    }

    @Override
    public void setViewBounds(RectF viewBounds) {
        // Stores the caller's rectangle itself, not a copy.
        this.viewBounds = viewBounds;
    }

    /**
     * A zoomLevel of -1 keeps the current zoom; any other value outside the min to max range
     * throws. The range check runs before the null check, so a null coordinate with a bad zoom
     * still throws.
     */
    @Override
    public void setCenter(GeoCoordinate geoCoordinate, Map.Animation animation, double zoomLevel) {
        if (zoomLevel != -1 && (zoomLevel > getMaxZoomLevel() || zoomLevel < getMinZoomLevel())) {
            throw new IllegalArgumentException("New zoom level value is out of range.");
        }
        if (geoCoordinate == null) return;
        double value = zoomLevel;
        if (zoomLevel == -1) {
            value = viewState.getZoomLevel();
        }
        // With padding, the center moves so the coordinate lands in the padded area. Without a
        // size yet, the move is deferred: pendingRecenter makes onSurfaceSizeChanged re-center
        // from the stored center.
        if (hasPadding()) {
            if (hasSize()) {
                geoCoordinate = offsetCenterForPadding(geoCoordinate, value);
            } else {
                pendingRecenter = true;
            }
        }

        // Immediate path writes zoom and center directly, skipping animateTo and its world
        // clamping.
        if (animation == Map.Animation.NONE) {
            renderer.onResume();
            viewState.setZoomLevel(value);
            viewState.setCenter(geoCoordinate);
            renderer.renderNow();
        } else {
            // Animated moves need a ready engine and a sized view. Otherwise only the world center
            // fields are refreshed from the present target center.
            if (mapEngine.isReady() && hasSize()) {
                double centerWorldX = CoordinateUtils.toWorldX(geoCoordinate);
                double centerWorldY = CoordinateUtils.toWorldY(geoCoordinate);
                animateTo(centerWorldX, centerWorldY, value, animation, false);
            } else {
                worldCenterX = CoordinateUtils.toWorldX(getTargetCenter());
                worldCenterY = CoordinateUtils.toWorldY(getTargetCenter());
            }
        }
    }

    @Override
    public void removeSchemeListener(Map.OnSchemeChangedListener listener) {
        if (listener != null) {
            schemeListeners.remove(listener);
        }
    }

    public List<GeoCoordinate> screenListToGeo(List<PointF> screenList) {
        List<GeoCoordinate> result = new ArrayList<>();
        for (int i = 0; i < screenList.size(); i++) {
            result.add(screenToGeo(screenList.get(i)));
        }
        return result;
    }

    /**
     * Null clears the secondary language by storing an empty string, and returns true.
     */
    @Override
    public boolean setSecondaryLanguage(Locale locale) {
        if (locale == null) {
            MapSettings.getInstance().putSetting("SECONDARY-LANGUAGE", "");
            renderer.reloadContent();
            return true;
        } else {
            // The locale is turned into a code and normalized; an invalid tag changes nothing and
            // returns false.
            String tag = LanguageCodes.normalize(LocaleUtils.toCode(locale));
            if (LanguageValidator.isValid(tag)) {
                MapSettings.getInstance().putSetting("SECONDARY-LANGUAGE", tag);
                renderer.reloadContent();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void setWorldCenterY(double worldCenterY) {
        this.worldCenterY = worldCenterY;
    }

    @Override
    public void removeTransformListener(Map.OnTransformListener listener) {
        if (listener != null) {
            transformListeners.remove(listener);
        }
    }

    @Override
    public void setWorldCenterX(double worldCenterX) {
        this.worldCenterX = worldCenterX;
    }

    /**
     * Builds a touch rectangle centered on the point, truncated to integers. With the 51-pixel
     * default, (51 - 1) >> 1 is 25, so point (100, 200) gives a rectangle at (75, 175), 51 by 51.
     */
    @Override
    public ViewRect getViewRect(PointF point) {
        int x = (int) point.x, y = (int) point.y;
        return new ViewRect(x - ((touchWidth - 1) >> 1), y - ((touchHeight - 1) >> 1), touchWidth, touchHeight);
    }

    /**
     * Containers and routes are removed through their child objects; a route is also removed from
     * the renderer. Other objects lose a visible info bubble and leave the renderer and the stored
     * map. Every branch detaches the object and returns true.
     */
    @Override
    public boolean removeObject(MapObject obj) {
        if (obj instanceof MapContainer) {
            MapContainer container = (MapContainer) obj;
            removeObjects(container.getAllMapObjects());
        } else if (obj instanceof MapRoute) {
            MapRoute route = (MapRoute) obj;
            List<MapObject> routeObjects = RouteHandle.forRoute(route).getMapObjects();
            removeObjects(routeObjects);
            renderer.removeRoute(route);
        } else {
            if (obj instanceof MapMarker && ((MapMarker) obj).isInfoBubbleVisible()) {
                ((MapMarker) obj).hideInfoBubble();
            }
            MapObjectBase handle = MapObjectBase.wrap(obj);
            renderer.removeObject(obj);
            // Uses the wrapper's hashCode, the same key addObject stores under.
            objectsById.remove(handle.hashCode());
        }
        MapObjectBase.wrap(obj).setMap((HereMapView) null);
        return true;
    }

    /**
     * Passes the current zoom explicitly, which setCenter treats the same as -1.
     */
    @Override
    public void setCenter(GeoCoordinate geoCoordinate, Map.Animation animation) {
        setCenter(geoCoordinate, animation, getZoomLevel());
    }

    /**
     * The screen point goes through screenToGeo, which measures from the view center, not the
     * pivot.
     */
    @Override
    public void setCenterAtPoint(PointF centerPoint, Map.Animation animation, double zoomLevel) {
        setCenter(screenToGeo(centerPoint), animation, zoomLevel);
    }

    /**
     * Returns the map center that places the given coordinate in the middle of the padded area.
     *
     * @return adjusted center for padding
     */
    private GeoCoordinate offsetCenterForPadding(GeoCoordinate middle, double zoomLevel) {

        // Returns the input unchanged when there is no size, no padding, padding that does not
        // fit, or tile size 0.
        if (!hasSize()|| !hasPadding() || !paddingFits() ||
                viewState.getTileSize() == 0.0) {
            return middle;
        }

        // The box is what the view would show around the coordinate at the requested zoom, sized
        // through the tile-size-based scale.
        GeoBoundingBox boundingBox = mapEngine.boundingBoxAround(middle, CoordinateUtils.toScale(zoomLevel, viewState.getTileSize()));

        // Each shift is half the padding's share of the view size, applied to the box size. A
        // 10-degree-wide box, 1000-pixel width and 200-pixel left padding give a shift of 1
        // degree.
        double shiftLeft = boundingBox.getWidth() * viewState.padding[0] / getWidth() / 2;
        double shiftRight = boundingBox.getWidth() * viewState.padding[2] / getWidth() / 2;

        double shiftTop = boundingBox.getHeight() * viewState.padding[1] / getHeight() / 2;
        double shiftBottom = boundingBox.getHeight() * viewState.padding[3] / getHeight() / 2;

        double originalLatitude = middle.getLatitude();
        double originalLongitude = middle.getLongitude();

        // Top padding raises the center latitude and bottom padding lowers it; the result is
        // clamped to the valid latitude range.
        double latitude = CoordinateUtils.clampLatitude(originalLatitude + shiftTop - shiftBottom);
        // Left padding moves the center west and right padding east; the result is wrapped into
        // the longitude range.
        double longitude = CoordinateUtils.normalizeLongitude(originalLongitude - shiftLeft + shiftRight);

        return new GeoCoordinate(latitude, longitude);
    }

    /**
     * The overlay leaves the local set even if the renderer reports false, so it will not be
     * replayed later.
     */
    @Override
    public boolean removeOverlay(MapOverlay overlay) {
        overlays.remove(overlay);
        return renderer.removeOverlay(overlay);
    }

    /**
     * Negative values throw. The pivot falls back to the view center, and if there is no size or
     * the padding does not fit, it stays there after an error log.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {

        if (left < 0 || top < 0 || right < 0 || bottom < 0) {
            throw new IllegalArgumentException("Padding can not be less than 0.");
        }

        // A fresh array each time, so even all-zero padding set here differs by reference from the
        // shared zero array.
        this.viewState.padding = new int[]{left, top, right, bottom};
        pivotPoint = computeCenterPoint();

        if (!hasSize()) {
            return;
        }

        if (left + right >= getWidth()) {
            Log.e("HereMapView", String.format(
                    "Sum of left(%d) and right(%d) padding can not be higher than map width(%.1f)", left, right, getWidth()));
            return;
        }

        if (top + bottom >= getHeight()) {
            Log.e("HereMapView", String.format(
                    "Sum of top(%d) and bottom(%d) padding can not be higher than map height(%.1f)", top, bottom, getHeight()));
            return;
        }

        // Pivot at the middle of the padded area. Left 100, right 50 and width 1000 give x = (100
        // + 950) / 2 = 525.
        pivotPoint = new PointF((left + (getWidth() - right)) / 2f, (top + (getHeight() - bottom)) / 2f);
    }

    /**
     * Synchronized on this map, the same lock applyCamera holds.
     */
    synchronized void onSurfaceSizeChanged(int surfaceWidth, int surfaceHeight) {
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        // Re-runs setPadding so the pivot is recomputed for the new size; padding set through
        // setCenterPoint is skipped.
        if (this.viewState.padding != ZERO_PADDING) {
            setPadding(this.viewState.padding[0], this.viewState.padding[1], this.viewState.padding[2], this.viewState.padding[3]);
        }

        // Resets a pivot that lies off the new surface, including the initial sentinel, to the
        // view center.
        if (pivotPoint.x > surfaceWidth || pivotPoint.x < 0 || pivotPoint.y > surfaceHeight || pivotPoint.y < 0) {
            pivotPoint = computeCenterPoint();
        }

        // Completes a re-center that setCenter put off for lack of size. The flag is then cleared
        // even if the re-center did not run.
        if (pendingRecenter && hasPadding() && hasSize()) {
            setCenter(viewState.getCenter(), Map.Animation.NONE);
        }
        pendingRecenter = false;
    }

    /**
     * Fits the box into the whole view bounds, truncated to integer pixels.
     */
    @Override
    public void zoomToBounds(GeoBoundingBox bbox, Map.Animation animation) {
        zoomToBounds(bbox, (int) getViewBounds().width(), (int) getViewBounds().height(), animation);
    }

    /**
     * Moves and zooms the map so that the given {@code boundingBox} fits
     * into a rectangle of the given size in pixels.
     * <p>May result moving map center and changing current zoom level.</p>
     */
    @Override
    public void zoomToBounds(GeoBoundingBox boundingBox, int width, int height, Map.Animation animation) {

        double centerWorldX = CoordinateUtils.toWorldX(boundingBox.getCenter());
        double centerWorldY = CoordinateUtils.toWorldY(boundingBox.getCenter());
        RectF worldBounds = CoordinateUtils.toWorldRect(boundingBox);
        double scale;

        // A box with zero width and height has no extent to fit, so the scale comes from the tile
        // size.
        if (worldBounds.height() == 0 && worldBounds.width() == 0) {
            scale = ZoomScale.scaleForZoom(getTileSize());
        } else {
            // A zero-height box fits by width alone, and a zero-width box by height alone.
            if (worldBounds.height() == 0) {
                scale = (float) width / worldBounds.width();
            } else {
                if (worldBounds.width() != 0) {
                    // Both sides nonzero: the smaller ratio keeps the whole box visible. A 1000 by
                    // 500 view and a 0.25 by 0.25 world box give 4000 and 2000, so the scale is
                    // 2000.
                    double x = height / worldBounds.height();
                    double y = width / worldBounds.width();
                    scale = Math.min(x, y);
                } else {
                    scale = (float) height / worldBounds.height();
                }
            }
        }

        int tileSize = getTileSize();
        // Zoom is log2 of scale over tile size, so a ratio of 4096 gives zoom 12.
        double ratio = scale / tileSize;
        double logZ = Math.log(2);
        double newZoom = Math.log(ratio) / logZ;

        // Scales the zoom down slightly, more at low zoom. With max 20, min 2 and newZoom 11, the
        // fraction is 9 / 18 = 0.5, the factor is 0.99 - 0.01 = 0.98, and the final zoom is 10.78.
        double zoomCompensation = (getMaxZoomLevel() - newZoom) / (getMaxZoomLevel() - getMinZoomLevel());
        zoomCompensation = 0.99 - zoomCompensation * 0.02;
        animateTo(centerWorldX, centerWorldY, zoomCompensation * newZoom, animation, false);
        // The immediate path forces a render; animated paths render through the animation frames.
        if (animation == Map.Animation.NONE) {
            renderer.renderNow();
        }
    }

    /**
     * Moves the map opposite to the drag. Dragging from (100, 100) to (60, 100) pans by +40 pixels
     * in x; the deltas are truncated to integers.
     */
    @Override
    public void scrollBy(PointF from, PointF to) {
        panBy((int) (from.x - to.x), (int) (from.y - to.y), Map.Animation.NONE);
    }

    public void setTileSize(int size) {
        viewState.setTileSize(size);
    }

    @Override
    public void setZoomLevelAnimated(double zoom, Map.Animation animation) {
        // Out-of-range zoom values are ignored here instead of reaching setCenter's exception; -1
        // passes through and keeps the current zoom.
        if (zoom != -1 && (zoom > getMaxZoomLevel() || zoom < getMinZoomLevel())) {
            return;
        }
        // Uses the visible center, so with padding the center of the padded area stays in place.
        setCenter(viewState.getVisibleCenter(), animation, zoom);
    }

    /**
     * Centers on the focus coordinate, sets the zoom, then reflects the pivot through the focus (2
     * * pivot - focus). For pivot (500, 500) and focus (600, 400), the point is (400, 600); the
     * map then centers on that point's coordinate with the requested animation.
     */
    @Override
    public void zoomAt(double zoom, PointF screenFocus, Map.Animation animation) {
        GeoCoordinate coord = screenToGeo(screenFocus);
        setCenter(coord, Map.Animation.NONE);
        setZoomLevel(zoom);
        PointF pivot = getPivotPoint();
        float dx = pivot.x - screenFocus.x;
        float dy = pivot.y - screenFocus.y;
        pivot = new PointF(pivot.x + dx, pivot.y + dy);
        coord = screenToGeo(pivot);
        setCenter(coord, animation);
    }

    @Override
    public double getMetersPerPixel(double zoomLevel) {
        // Uses the current target latitude, whatever zoom level is passed in.
        double cos = Math.cos(Math.toRadians(getTargetCenter().getLatitude()));

        // Scaled by the cosine of the center latitude and halved for each zoom level.
        double metersPerPixel = 4.007501668557849E07 / getTileSize() * cos / Math.pow(2.0, zoomLevel);

        return metersPerPixel;
    }

    @Override
    public PointF geoToScreen(GeoCoordinate coordinate) {
        // The inverse of screenToGeo: world offset times scale, plus half the view size.
        double clientX = getIntScale() * (CoordinateUtils.toWorldX(coordinate) - CoordinateUtils.toWorldX(getTargetCenter())) + getViewBounds().width() / 2.0;
        double clientY = getIntScale() * (CoordinateUtils.toWorldY(coordinate) - CoordinateUtils.toWorldY(getTargetCenter())) + getViewBounds().height() / 2.0;
        return new PointF((float) clientX, (float) clientY);
    }

    @Override
    public void addSchemeListener(Map.OnSchemeChangedListener listener) {
        if (listener != null) {
            // addIfAbsent keeps each listener once, so a repeated add does not cause double
            // notifications.
            schemeListeners.addIfAbsent(listener);
        }
    }

    @Override
    public void notifySchemeChanged(String name) {
        if (schemeListeners == null) return;
        // Listeners are called on the calling thread in registration order, while this list's
        // monitor is held.
        synchronized (schemeListeners) {
            for (Map.OnSchemeChangedListener listener : schemeListeners) {
                listener.onMapSchemeChanged(name);
            }
        }
    }

    @Override
    public boolean setPrimaryLanguage(Locale locale) {
        // No null check here; the locale goes straight to code conversion.
        String tag = LanguageCodes.normalize(LocaleUtils.toCode(locale));
        if (LanguageValidator.isValid(tag)) {
            MapSettings.getInstance().putSetting("PRIMARY-LANGUAGE", tag);
            renderer.reloadContent();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void addTransformListener(Map.OnTransformListener listener) {
        if (listener != null) {
            transformListeners.addIfAbsent(listener);
        }
    }

    public void panBy(int dx, int dy, Map.Animation animation) {
        double worldCenterX = CoordinateUtils.toWorldX(getTargetCenter());
        double worldCenterY = CoordinateUtils.toWorldY(getTargetCenter());

        // Pixel deltas become world deltas by dividing by the integer scale. At scale 1000, 40
        // pixels is 0.04 world units.
        double newLocationX = worldCenterX + dx / (float) getIntScale();
        double newLocationY = worldCenterY + dy / (float) getIntScale();
        animateTo(newLocationX, newLocationY, getZoomLevel(), animation, false);
    }

    @Override
    public void setAnimationsEnabled(boolean enable) {
        this.animationsEnabled = enable;
    }

    /**
     * Moves the camera to the given world position and zoom level without animation.
     */
    protected void applyCamera(double newWorldX, double newWorldY, double zoom, boolean canceled) {
        // Cancels any queued deferred update before the move.
        UiThread.cancel(updateTask);
        synchronized (this) {
            // Clamped to the same 2 to 20 range ViewState accepts, so the zoom is never silently
            // dropped.
            zoom = CoordinateUtils.clamp(zoom, 2.0, 20.0);
            setZoomLevel(zoom);
            // Without view bounds, a rectangle 1.6 times the default display size is assumed so
            // the engine still gets a viewport.
            if (getViewBounds() == null) {
                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                setViewBounds(new RectF(0, 0, display.getWidth() * 1.6F, display.getHeight() * 1.6F));
            }

            // The engine takes the viewport as zoom, height, width, in that order.
            mapEngine.setViewport((float) getZoomLevel(), getViewBounds().height(), getViewBounds().width());

            setWorldCenterX(newWorldX);
            setWorldCenterY(newWorldY);
            double lat = CoordinateUtils.toLatitude(newWorldY);
            double lon = CoordinateUtils.toLongitude(newWorldX);
            // Both the world center fields and the geographic center are updated, so later
            // conversions and getters agree.
            viewState.setCenter(new GeoCoordinate(lat, lon));

            // The renderer is told to move without animation; canceled is passed through
            // unchanged.
            renderer.animateTo(Map.Animation.NONE, canceled);
        }
    }

    /**
     * Moves the camera; linear animation is played in 20 steps.
     */
    public void animateTo(double newWorldX, double newWorldY, double zoom, Map.Animation animation, boolean canceled) {

        // Index 0 clamps the x axis and 1 the y axis.
        double newX = clampCoordinate(newWorldX, 0);
        double newY = clampCoordinate(newWorldY, 1);

        // Only LINEAR animates; NONE and any other kind apply the move at once.
        if (animation.equals(Map.Animation.LINEAR)) {
            // Twenty equal steps for zoom and position, measured from the current camera;
            // stepAnimation subtracts the position steps and adds the zoom step.
            animZoomStep = (zoom - getZoomLevel()) / 20;
            double oldWorldX = CoordinateUtils.toWorldX(getTargetCenter());
            double oldWorldY = CoordinateUtils.toWorldY(getTargetCenter());

            animStepX = (oldWorldX - newX) / 20;
            animStepY = (oldWorldY - newY) / 20;
            animStartZoom = getZoomLevel();
            animStartX = oldWorldX;
            animStartY = oldWorldY;
            animationFrames = 20;
            // The renderer's enabled flag takes the canceled argument for the duration of the
            // animation.
            renderer.setEnabled(canceled);
            // Posts the first frame with no delay; the posted task drives the remaining frames.
            handler.postDelayed(animationStepTask, 0);
        } else {
            applyCamera(newX, newY, zoom, canceled);
            renderer.onResume();
        }
    }

    /**
     * Make sure we won't move outside the world
     */
    private double clampCoordinate(Double newWorldCoord, int axis) {
        // Uses the current viewport, so the clamp width comes from the present zoom, not the
        // target zoom.
        GeoCoordinate visibleBound = getViewportBoundingBox().getCenter();
        GeoCoordinate corner = getViewportBoundingBox().getTopLeft();
        switch (axis) {
            case 0:
                // Half the viewport in world units keeps the view edge inside 0 to 1. A half width
                // of 0.1 clamps 0.05 to 0.1 and 0.95 to 0.9; if the box's center and corner
                // coincide, the range is the full 0 to 1.
                double halfWidth = CoordinateUtils.toWorldX(visibleBound) - CoordinateUtils.toWorldX(corner);
                if (newWorldCoord < 0.0 + halfWidth) {
                    newWorldCoord = 0.0 + halfWidth;
                }
                if (newWorldCoord > 1.0 - halfWidth) {
                    newWorldCoord = 1.0 - halfWidth;
                }
                break;

            case 1:
                double halfHeight = CoordinateUtils.toWorldY(visibleBound) - CoordinateUtils.toWorldY(corner);
                if (newWorldCoord < 0.0 + halfHeight) {
                    newWorldCoord = 0.0 + halfHeight;
                }
                if (newWorldCoord > 1.0 - halfHeight) {
                    newWorldCoord = 1.0 - halfHeight;
                }
                break;
            default:
                break;
        }
        return newWorldCoord;
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        return renderer.onTouch(event);
    }

    /**
     * Containers add their children and always report true. Routes are added and attached only if
     * their objects were. Plain objects are stored and attached even when the renderer refuses
     * them, so onEngineReady can replay them; the renderer's answer is what is returned.
     */
    @Override
    public boolean addObject(MapObject obj) {
        boolean result;
        if (obj instanceof MapContainer) {
            MapContainer container = (MapContainer) obj;
            addObjects(container.getAllMapObjects());
            MapObjectBase.wrap(obj).setMap(this);
            result = true;
        } else if (obj instanceof MapRoute) {
            MapRoute route = (MapRoute) obj;
            List<MapObject> routeObjects = RouteHandle.forRoute(route).getMapObjects();
            // addObjects returns false for an empty list, so a route with no map objects is
            // neither given to the renderer nor attached.
            result = addObjects(routeObjects);
            if (result) {
                renderer.addRoute(route);
                MapObjectBase.wrap(obj).setMap(this);
            }
        } else {
            result = renderer.addObject(obj);
            MapObjectBase handle = MapObjectBase.wrap(obj);
            objectsById.put(handle.hashCode(), obj);
            MapObjectBase.wrap(obj).setMap(this);
        }
        return result;
    }

    /**
     * Returns false only for null or empty input; otherwise true whatever each add does.
     */
    @Override
    public boolean addObjects(List<MapObject> list) {
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (MapObject obj : list) {
            addObject(obj);
        }
        return true;
    }

    @Override
    public List<ViewObject> getViewObjectsAt(PointF point) {
        return renderer.getObjectsAt(point);
    }

    @Override
    public List<ViewObject> getViewObjectsIn(ViewRect viewRect) {
        // Converts x, y, width, height into left, top, right, bottom. For example, x 75 and width
        // 51 give right 126.
        return renderer.getObjectsIn(new RectF(viewRect.getX(), viewRect.getY(), viewRect.getX() + viewRect.getWidth(), viewRect.getY() + viewRect.getHeight()));
    }

    public void setInfoBubbleAdapter(Map.InfoBubbleAdapter adapter) {
        this.infoBubbleAdapter = adapter;
    }

    @Override
    public boolean addOverlay(MapOverlay overlay) {
        // The overlay is stored even if the renderer refuses it, so it is replayed later.
        boolean result = renderer.addOverlay(overlay);
        overlays.add(overlay);
        if (result) {
            // Usage is tracked only for an overlay the renderer accepted whose tile URL for tile
            // (0, 0) at zoom 1 is not empty and does not contain the checked domain string.
            String path = overlay.getUrl(0, 0, 1);
            if (!TextUtils.isEmpty(path) && !path.contains("here.com")) {
                tracker.trackUsage(getMapScheme());
            }
        }
        return result;
    }

    // The names the gesture handler uses.
    /** Unlike setCenterPoint, keeps the padding. */
    void setTransformCenter(PointF pivot) {
        pivotPoint = new PointF(pivot.x, pivot.y);
    }

    /** The map neither rotates nor tilts, so screen points stay as they are. */
    void transformPoint(PointF screenPoint) {
    }

    void setInteracting(boolean interacting) {
        touchState.interacting = interacting;
    }

    void onPointerUp() {
        touchState.interacting = false;
    }

    /**
     * Ends the gesture and posts the deferred update; a camera move through applyCamera before it
     * runs cancels it.
     */
    void finishGesture() {
        touchState.interacting = false;
        UiThread.post(updateTask);
    }

    /** The stored objects within the touch rectangle around the point. */
    List<MapObject> hitTest(PointF point) {
        // Checks only objects kept in the local store, which holds plain objects and the children
        // of containers and routes, not the containers or routes themselves.
        ViewRect r = getViewRect(point);
        RectF rect = new RectF(r.getX(), r.getY(), r.getX() + r.getWidth(), r.getY() + r.getHeight());
        // The geographic box of the touch rectangle is passed along with the screen rectangle, so
        // each object can test against either.
        GeoBoundingBox box = mapEngine.boundingBoxOf(rect.left, rect.top, rect.right, rect.bottom);
        List<MapObject> hits = new ArrayList<>();
        for (int i = 0; i < objectsById.size(); i++) {
            if (MapObjectBase.wrap(objectsById.valueAt(i)).intersects(rect, box)) {
                hits.add(objectsById.valueAt(i));
            }
        }
        return hits;
    }

    /**
     * Null passes through as null; otherwise the result is a new list holding the same objects.
     */
    List<ViewObject> toViewObjects(List<MapObject> objects) {
        return objects == null ? null : new ArrayList<ViewObject>(objects);
    }

    /**
     * Must match the 2 to 20 ranges hardcoded in applyCamera and ViewState.setZoomLevel.
     */
    public double getMaxZoomLevel() {
        return 20.0;
    }

    public double getMinZoomLevel() {
        return 2.0;
    }


    /**
     * Center, zoom, tile size, padding and a bounding box read through the outer map's engine and
     * view bounds. Center and zoom are volatile so reads from other threads see the latest write.
     */
    public class ViewState {

        private volatile GeoCoordinate center;
        private volatile double zoomLevel;
        private final GeoBoundingBox boundingBox;
        private int tileSize;
        private int[] padding;

        /**
         * Defaults to zoom 12, zero padding, the empty box and tile size 0; the tile size stays 0
         * until onEngineReady or setTileSize sets it.
         */
        ViewState() {
            center = new GeoCoordinate(52.5309129, 13.3848537);
            padding = ZERO_PADDING;
            zoomLevel = 12;
            boundingBox = EMPTY_BOUNDS;
            tileSize = 0;
        }

        ViewState(GeoCoordinate c, double zoom, GeoBoundingBox bounds, int tileSize) {
            zoomLevel = zoom;
            center = c;
            padding = ZERO_PADDING;
            boundingBox = bounds;
            this.tileSize = tileSize;
        }

        /**
         * The copy keeps center, zoom, bounding box and tile size, but starts with zero padding.
         */
        public synchronized ViewState copy() {
            // Goes through getViewBoundingBox, so once the engine is ready the copy holds a fixed
            // box instead of one computed live.
            return new ViewState(
                    center,
                    zoomLevel,
                    getViewBoundingBox(),
                    tileSize
            );
        }

        public GeoCoordinate getCenter() {
            return center;
        }

        public GeoBoundingBox getViewBoundingBox() {
            // A nonempty stored box is returned as is. Otherwise the box is computed from the full
            // view when the engine is ready and bounds exist; failing that, the empty box comes
            // back.
            if (!boundingBox.isEmpty()) {
                return boundingBox;
            } else if (mapEngine != null && mapEngine.isReady() && getViewBounds() != null) {
                return mapEngine.boundingBoxOf(0, 0, getViewBounds().width(), getViewBounds().height());
            } else {
                return boundingBox;
            }
        }

        public int getTileSize() {
            return tileSize;
        }

        GeoCoordinate getVisibleCenter() {
            // With fitting padding, the center of the padded screen rectangle comes from the
            // engine; otherwise it is the plain center.
            if (hasSize() && hasPadding() && paddingFits()) {
                return mapEngine.boundingBoxOf(padding[0], padding[1], getWidth() - padding[2], getHeight() - padding[3]).getCenter();
            } else {
                return getCenter();
            }
        }

        GeoBoundingBox getVisibleBoundingBox() {
            if (!hasSize() || !hasPadding() || !paddingFits()) {
                return getViewBoundingBox();
            } else {
                return mapEngine.boundingBoxOf(padding[0], padding[1], getViewBounds().width() - padding[2], getViewBounds().height() - padding[3]);
            }
        }

        /**
         * Integer scale from zoom and tile size, the pixels-per-world-unit factor used in the
         * screen and geo conversions.
         */
        public int getScale() {
            return CoordinateUtils.toScale(getZoomLevel(), tileSize);
        }

        public double getZoomLevel() {
            return zoomLevel;
        }

        void setCenter(GeoCoordinate coord) {
            this.center = coord;
        }

        void setZoomLevel(double zoom) {
            synchronized (this) {
                // Values outside 2 to 20 are dropped silently, leaving the old zoom; callers that
                // need a change must clamp first, as applyCamera does.
                if (2.0 <= zoom && zoom <= 20.0) {
                    this.zoomLevel = zoom;
                }
            }
        }

        public void setTileSize(int size) {
            tileSize = size;
            // Route widths are updated on every tile size change.
            RouteWidthCalculator.update(size);
        }

    }
}
