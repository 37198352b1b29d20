/*
 * Hosts the map renderer's view and a compass position indicator, and routes drawing, layout, size
 * changes and touches into a HereMapView and an object layer. Set-up takes two steps:
 * initWithStyle (through initView) builds the listener list, compass and renderer, and setMap then
 * binds the map, centers it, restores the archived center and zoom, and creates the gesture
 * handling. While a map is set, each draw updates the viewport and runs any pending render task
 * once the engine is ready. Touches go to the gesture handler until the nested long-press listener
 * reports a handled long press, after which the touch controller receives them. pauseRenderer
 * saves the view state to a file that setMap reads back.
 */
package app.map.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.mapping.MapState;
import com.here.android.mpa.mapping.OnMapRenderListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InteractiveMapView extends BaseMapView implements SettingsListener {

    /**
     * Created by initView. addLayer and addObject iterate it without a null check, so they need
     * initView to have run first.
     */
    ArrayList<ObjectListener> objectListeners;
    HereMapView map;
    MapRenderer mapRenderer;
    int themeId;
    private CompassView compass;
    private int highlightColor;
    private Rect viewBounds;
    private Rect clipBounds;
    private int optionalLayers;
    private ArrayList<MapScheme> layers;
    /**
     * Only its name is used, passed to the renderer by initScheme.
     */
    private MapScheme baseScheme = new MapScheme("normal.day.grey");
    private GestureDetector gestureDetector;
    private MapGestureHandler gestureHandler;
    private int accentColor;
    MapObjectGroup objectLayer;
    private PositioningManager positioning;
    private ImageView positionIndicator;
    private Rect indicatorBounds;
    private int markerSize;
    private int strokeWidth;
    /**
     * Set to false by initView and not read in this class.
     */
    private boolean ready;
    TrackingMode trackingMode = TrackingMode.NONE;
    public boolean interactive = false;
    private TouchController touchController = new TouchController();
    /**
     * Holds the result of the touch controller's handleLongPress. While it is true, onTouchEvent
     * sends events to the touch controller instead of the gesture handler.
     */
    boolean longPressed = false;
    /**
     * Lets notifyTransformStart notify listeners only once until notifyTransformEnd clears it.
     * Both methods read and write it inside a lock on the map's transform listener list.
     */
    private Boolean transformActive = false;
    /**
     * Run by runPendingTask when updateViewport finds the engine ready.
     */
    RenderTask renderTask;
    private PositioningManager.OnPositionChangedListener positionListener = new FollowModeListener(this);

    private MapLayerController viewListener = new ViewListenerAdapter(this);
    private TouchListener touchListener = new WidgetTouchListener(this);
    private Integer themeVariant;

    protected InteractiveMapView(Context context) {
        super(context);
    }

    /**
     * Needs the map, so it is called from setMap. The gesture handler and touch controller are
     * both bound to that map.
     */
    private void initGestures() {
        gestureHandler = new MapGestureHandler(map);
        touchController.setMap(map);
        touchController.addListener(touchListener);
        // Used only for long presses. onTouchEvent feeds it single-pointer events.
        gestureDetector = new GestureDetector(context, new LongPressListener());
    }

    private void initCompass() {
        compass = new CompassView(context);
        compass.setMapView(this);
        positionIndicator = compass.imageView;
        addView(positionIndicator);
    }

    private void initScheme() {
        TileContentCache.getInstance(getContext()).setEnabled(true);
        mapRenderer.setScheme(baseScheme.getName());
    }

    /**
     * Called only from initView. The objectListeners list there has just been created empty, so
     * the two addLayer calls below notify no one. pauseRenderer saves state only when a map is
     * set.
     */
    private void initRenderer() {
        mapRenderer = new MapRenderer(context, themeId, themeVariant);
        pauseRenderer();
        initScheme();
        addChildView(mapRenderer.getView(), 0);
        MapScheme bitmap = new MapScheme("bitmap");
        addLayer(bitmap);
        // The object group is also handed to the renderer. addObject and insertObject add to it,
        // and getObjects reads from it.
        objectLayer = new MapObjectGroup(false);
        MapScheme overlay = new MapScheme("overlay");
        addLayer(overlay);
        mapRenderer.setObjectGroup(objectLayer);
    }

    /**
     * Prefers the last known fix. Without one, it uses a fixed coordinate, or the LocationDefaults
     * point if its longitude is below 180. For example, a default longitude of 200 keeps the fixed
     * coordinate.
     */
    private void centerOnCurrentPosition() {
        AppContext.init(context);
        positioning = PositioningManager.getInstance();
        GeoPosition pos = positioning.getLastKnownPosition();
        if (pos != null) {
            // Only latitude and longitude are copied into the new coordinate.
            map.setCenter(new GeoCoordinate(pos.getCoordinate().getLatitude(), pos.getCoordinate().getLongitude()), Map.Animation.NONE);
        } else {
            GeoCoordinate defaultPos = new GeoCoordinate(52.5309129, 13.3848537);
            LocationDefaults props = LocationDefaults.get();
            if (props.longitude < 180) {
                defaultPos = new GeoCoordinate(props.latitude, props.longitude);
            }
            map.setCenter(defaultPos, Map.Animation.NONE);
        }
    }

    private void layoutCompass(){
        // compass stays null until initCompass runs from initView.
        if(compass == null) return;
        // The bounds are computed on the first layout only and reused after that. Example: right
        // 1080, bottom 1920, a 96x96 indicator and offset (-16, -16) give the rect (968, 1808,
        // 1064, 1904).
        if (indicatorBounds==null) {
            indicatorBounds = new Rect(getRight()-positionIndicator.getWidth()+compass.getOffset().x, getBottom()-positionIndicator.getHeight()+compass.getOffset().y,
                    getRight()+compass.getOffset().x, getBottom()+compass.getOffset().y);
        }
        positionIndicator.layout(indicatorBounds.left, indicatorBounds.top, indicatorBounds.right, indicatorBounds.bottom);
        positionIndicator.bringToFront();
    }

    private void runPendingTask() {
        if (renderTask != null) {
            renderTask.run();
            // run() never returns normally
            throw null;
        }
    }

    /**
     * Runs on every draw. The surface size change is only forwarded when setViewBounds reports
     * a change. The engine viewport is set only once the engine is ready.
     */
    private void updateViewport() {
        // setViewBounds returns whether the bounds changed. The surface-size call runs only in
        // that case.
        if (map.setViewBounds(0f, 0f, getWidth(), getHeight())) {
            map.onSurfaceSizeChanged(getWidth(), getHeight());
        }
        GeoProjector engine = map.getMapEngine();
        if (engine != null && engine.isReady()) {
            // Height is passed before width here and in onSizeChanged.
            engine.setViewport((float) map.getZoomLevel(), map.getViewBounds().height(), map.getViewBounds().width());
            runPendingTask();
        }
    }

    /**
     * The tilt is always reported as 0, and getOrientation likewise always returns 0.
     */
    public double getTilt() {
        return 0;
    }

    /**
     * Order matters here. objectListeners must exist before initRenderer, because addLayer
     * iterates it. initCompass runs before initRenderer so that the renderer view, inserted at
     * index 0, ends up beneath the position indicator.
     */
    public void initView() {
        setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        objectListeners = new ArrayList<ObjectListener>();
        locationDefaults = LocationDefaults.get();
        settings = MapSettings.of(context.getApplicationContext());
        settings.addListener(this);
        highlightColor = 0x88222222;
        accentColor = 0xff000000;
        strokeWidth = 2;
        markerSize = 10;
        viewBounds = new Rect();
        clipBounds = new Rect();
        ready = false;
        setBackgroundColor(Color.WHITE);
        initCompass();
        initRenderer();
    }

    /**
     * Sends each listener a new MapState holding the current zoom and center, with the first two
     * values 0. It then clears transformActive so that the next notifyTransformStart notifies
     * again. This happens even if no start was reported. getCenter may set the map center as a
     * side effect.
     */
    public void notifyTransformEnd() {
        CopyOnWriteArrayList<Map.OnTransformListener> globalOnTransformListenerList = map.getTransformListeners();
        if (globalOnTransformListenerList==null) return;
        synchronized (globalOnTransformListenerList) {
            final int iCount = globalOnTransformListenerList.size();
            for (int i = 0; i < iCount; i++) {
                globalOnTransformListenerList.get(i).onMapTransformEnd(new MapState(0f, 0f, map.getZoomLevel(), getCenter()));
            }
            transformActive = false;
        }
    }

    /**
     * Only the first call after a transform end notifies. Later calls find transformActive set and
     * do nothing.
     */
    public void notifyTransformStart() {
        CopyOnWriteArrayList<Map.OnTransformListener> globalOnTransformListenerList = map.getTransformListeners();
        if (globalOnTransformListenerList==null) return;
        synchronized (globalOnTransformListenerList) {
            if (transformActive == false) {
                transformActive = true;
                final int iCount = globalOnTransformListenerList.size();
                for (int i = 0; i < iCount; i++) {
                    globalOnTransformListenerList.get(i).onMapTransformStart();
                }
            }
        }
    }

    /**
     * Pausing also saves the center, scale, optional layers and zoom through archiveState(true)
     * when a map is set.
     */
    public void pauseRenderer() {
        if (mapRenderer != null) {
            mapRenderer.pause();
        }
        if (map != null) {
            archiveState(true);
        }
    }

    /**
     * Resumes only when both a map and a renderer exist. The renderer is re-attached to this view.
     */
    public void resumeRenderer() {
        if (map != null && mapRenderer != null) {
            mapRenderer.resume();
            mapRenderer.attach(this);
        }
    }

    void refreshRenderer() {
        mapRenderer.refresh();
    }

    void clearObjectLayer() {
        objectLayer.clear();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Drawing does nothing until setMap has run. After that, gestureHandler has been created
        // by initGestures.
        if (map == null) return;
        gestureHandler.onDraw();
        updateViewport();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The renderer is re-attached on every layout, and its view is stretched to the bounds
        // passed in.
        mapRenderer.attach(this);
        mapRenderer.getView().layout(left, top, right, bottom);
        layoutCompass();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // A zero width or height is ignored, and so is any size change that arrives before a map
        // is set.
        if (w != 0 && h != 0) {
            if (map == null) return;
            map.setViewBounds(new RectF(0f, 0f, w, h));
            map.onSurfaceSizeChanged(w, h);
            map.getMapEngine().setViewport((float) map.getZoomLevel(),
                    map.getViewBounds().height(), map.getViewBounds().width());
            // Renders straight away at the new size instead of waiting for the next draw.
            viewListener.renderNow();
        }
    }

    /**
     * Until a long press is recognised, events go to the gesture handler, and single-pointer
     * events also go to the long-press detector. After that, the touch controller gets every
     * event, and the gesture handler the one that ends the touch. The detector's own result is
     * never returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (!longPressed) {
            if (gestureHandler != null) {
                handled = gestureHandler.onTouch(this, ev) || handled;
            }
            if (ev.getPointerCount()==1 && gestureDetector!=null) {
                gestureDetector.onTouchEvent(ev);
            }
        } else if (touchController!=null) {
            // send the detected touchevent to our listener
            handled = touchController.handleTouch(ev);
            // Released (up or cancel): the gesture handler ends its touch too.
            if (!longPressed && gestureHandler != null) {
                gestureHandler.onTouch(this, ev);
            }
        }
        return handled;
    }

    public void resetTouch() {
        touchController.reset();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // interactive map methods
    public void addObject(MapObject object) {
        objectLayer.addObject(object);
        MapObjectBase obj = MapObjectBase.wrap(object);
        obj.attach(this);
        mapRenderer.addObject(obj.getRenderable());
        for (int i = 0, iCount = objectListeners.size(); i < iCount; i++) {
            objectListeners.get(i).onObjectAdded(this, object);
        }
        viewListener.onResume();
    }

    public GeoCoordinate getCenter() {
        // With no target center, one is computed from the map's world-center coordinates and set
        // without animation. The returned value therefore comes from the map either way.
        if (map.getTargetCenter()==null) {
            map.setCenter(CoordinateUtils.fromWorld(map.getWorldCenterX(), map.getWorldCenterY()), Map.Animation.NONE);
        }
        return map.getTargetCenter();
    }

    public MapGesture getGestures() {
        return gestureHandler;
    }

    public HereMapView getMap() {
        return map;
    }

    public MapLayerController getViewListener() {
        return viewListener;
    }

    public double getOrientation() {
        return 0;
    }

    public void initWithStyle(int aResourceId, Integer aThemeVariant) {
        // initView afterwards replaces settings with one built from the application context. The
        // theme id and variant must be set before initView, because initRenderer passes them to
        // the MapRenderer constructor.
        settings = MapSettings.of(context);
        themeId = aResourceId;
        themeVariant = aThemeVariant;
        initView();
    }

    /**
     * The viewport is updated before the world center is written. centerOnCurrentPosition then
     * replaces the center, and archiveState(false) then restores a saved center and zoom over it. Gestures
     * are bound to this map, and the renderer is resumed last.
     */
    public void setMap(HereMapView map) {
        this.map = map;
        // From here on, viewListener serves as the map's renderer. onSizeChanged and addObject
        // call it.
        map.setRenderer(viewListener);
        map.onEngineReady();
            map.setTileSize(viewListener.getTileSize());
            updateViewport();

            map.setWorldCenterX(CoordinateUtils.toWorldX(map.getTargetCenter()));
            map.setWorldCenterY(CoordinateUtils.toWorldY(map.getTargetCenter()));
            centerOnCurrentPosition();
            archiveState(false);
            initGestures();
            if (mapRenderer != null) {
                mapRenderer.attach(this);
            }
            map.resetPrimaryLanguage();
        resumeRenderer();
    }

    /**
     * A null route is ignored, as in addRoute.
     */
    void removeRoute(MapRoute route) {
        if(route!=null){
            objectLayer.removeRoute(route);
        }
    }

    public Bitmap getCurrentMarkerBitmap() {
        // The marker comes from the static SelectedMarker. The result is null when nothing is
        // selected or the marker has no icon.
        MapMarker current = SelectedMarker.getMarker();
        return current != null ? getMarkerBitmap(current) : null;
    }

    public void removeGestureListener(TouchListener gestureListener) {
        touchController.removeListener(gestureListener);
    }

    public void removeRenderListener(OnMapRenderListener renderListener) {
        mapRenderer.removeRenderListener(renderListener);
    }

    public List<MapObject> getObjects() {
        // Returns null before initRenderer has created the object layer.
        return objectLayer != null?objectLayer.getObjects():null;
    }

    public void addLayer(MapScheme overlay) {
        // The list is created on first use. A scheme that the list already contains, as judged by
        // MapScheme.equals, is neither added again nor announced.
        if (layers == null) layers = new ArrayList<MapScheme>();
        if (!layers.contains(overlay)) {
            layers.add(overlay);
            for (int i = 0, iCount = objectListeners.size(); i < iCount; i++) {
                objectListeners.get(i).onLayerAdded(this, overlay);
            }
        }
    }

    /**
     * Returns a MapRoute only for route wrappers that carry a route handle. Any other object gives
     * null.
     */
    private MapRoute toMapRoute(MapObjectBase obj) {
        if (obj instanceof RouteObjectWrapper) {
            RouteObjectWrapper wrapper = (RouteObjectWrapper) obj;
            RouteHandle handle = wrapper.getRouteHandle();
            if(handle!=null) {
                return RouteHandle.toMapRoute(handle);
            }
        }
        return null;
    }
    
    public ArrayList<ViewObject> getObjectsAt(PointF pt) {
        // A point is queried as a rectangle with zero size.
        RectF bounds = new RectF(pt.x, pt.y, pt.x, pt.y);
        return getObjectsIn(bounds);
    }


    /**
     * The screen rectangle's corners are projected to a geo bounding box, and each object is
     * tested against both the screen rectangle and the box. For a hit that wraps a route, the
     * MapRoute is returned in place of the raw object.
     */
    public ArrayList<ViewObject> getObjectsIn(RectF bounds) {
        ArrayList<ViewObject> result = new ArrayList<>();
        GeoProjector engine = map.getMapEngine();
        GeoCoordinate topLeft = engine.toGeoCoordinate(bounds.left, bounds.top);
        GeoCoordinate bottomRight = engine.toGeoCoordinate(bounds.right, bounds.bottom);
        GeoBoundingBox boundingBox = new GeoBoundingBox(topLeft, bottomRight);
        for (MapObject object : getObjects()) {
            MapObjectBase obj = MapObjectBase.wrap(object);
            if (obj.intersects(bounds, boundingBox)) {
                MapRoute route = toMapRoute(obj);
                MapObject hit = route!=null?route:object;
                result.add(hit);
            }
        }
        return result;
    }

    /**
     * Null views are skipped, so a renderer without a view adds nothing.
     */
    private void addChildView(View child, int index) {
        if (child != null) {
            addView(child, index);
        }
    }

    public void addObjectListener(ObjectListener objectListener) {
        // Null and duplicate listeners are ignored, with duplicates judged by contains.
        synchronized (objectListeners) {
            if (objectListener != null && !objectListeners.contains(objectListener)) {
                objectListeners.add(objectListener);
            }
        }
    }

    /**
     * Saving writes five string entries; restoring reads back only the center and zoom. The center
     * is stored in world units from CoordinateUtils, not in degrees. On restore, a missing file
     * returns without a change. A missing zoomLevel entry gives 12, so for example "14.5" restores
     * zoom 14.5 and an absent key restores 12.
     */
    private void archiveState(boolean archive) {
        ObjectStore store = new ObjectStore(context.getApplicationContext());
        if (archive) {
            Hashtable<String, String> viewCenter = new Hashtable<String, String>();
            viewCenter.put("viewportLat", String.valueOf(CoordinateUtils.toWorldY(map.getTargetCenter())));
            viewCenter.put("viewportLon", String.valueOf(CoordinateUtils.toWorldX(map.getTargetCenter())));
            viewCenter.put("viewportScale", String.valueOf(map.getIntScale()));
            viewCenter.put("kEnabledOptionalMapLayers", String.valueOf(optionalLayers));
            viewCenter.put("zoomLevel", String.valueOf(map.getZoomLevel()));
            store.save(viewCenter, "MapViewStateDetails.archive");
        } else {
            @SuppressWarnings("unchecked") Hashtable<String, String> viewCenter = (Hashtable<String, String>)store.load("MapViewStateDetails.archive");
            if (viewCenter == null) return;
            float lat = Float.valueOf(viewCenter.get("viewportLat"));
            float lon = Float.valueOf(viewCenter.get("viewportLon"));
            // A zero in either stored coordinate counts as no saved position, and the fixed
            // fallback point is used instead, in world units like the saved values.
            if (lat == 0 || lon == 0) {
                lat = (float) CoordinateUtils.toWorldY(new GeoCoordinate(52.530914f, 13.384853f));
                lon = (float) CoordinateUtils.toWorldX(new GeoCoordinate(52.530914f, 13.384853f));
            }
            map.setCenter(CoordinateUtils.fromWorld(lon, lat), Map.Animation.NONE);

            String zoomLevel = viewCenter.get("zoomLevel");
            double zoomLevelValue = (zoomLevel != null) ? Double.parseDouble(zoomLevel) : 12;
            map.setZoomLevel(zoomLevelValue);
        }
    }

    /**
     * Returns false when there is no object layer, when the object is already present, or when the
     * layer's insertObject fails. Listeners hear of the object only on success. Unlike addObject,
     * this neither registers a renderable with the renderer nor calls viewListener.onResume.
     */
    public boolean insertObject(MapObject object) {
        boolean success = false;
        if (objectLayer != null && !objectLayer.getObjects().contains(object)) {
            MapObjectBase obj = MapObjectBase.wrap(object);
            obj.attach(this);
            success = objectLayer.insertObject(object);
            if(success){
                for (ObjectListener listener : objectListeners) {
                    listener.onObjectInserted(this, object);
                }
            }
        }
        return success;
    }

    void addRoute(MapRoute route) {
        if(route!=null) {
            objectLayer.addRoute(route);
        }
    }

    /**
     * Returns null for a null marker or a marker without an icon. Otherwise the icon is decoded
     * through IconDecoder.
     */
    public Bitmap getMarkerBitmap(MapMarker marker) {
        if (marker == null) return null;
        Image img = marker.getIcon();
        return img != null ? IconDecoder.decode(img).toBitmap() : null;
    }

    public void addGestureListener(TouchListener gestureListener) {
        touchController.addListener(gestureListener);
    }

    public void addRenderListener(OnMapRenderListener renderListener) {
        mapRenderer.addRenderListener(renderListener);
    }

    /**
     * Holds the tracking mode, which starts as NONE in the trackingMode field.
     */
    public enum TrackingMode {
        NONE,
        FOLLOW,
        SENSOR
    }

    private class LongPressListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent event) {
            PointF pt = new PointF(event.getX(), event.getY());
            // A long press that the controller does not handle leaves longPressed false, so the
            // gesture handler keeps receiving the touch stream.
            longPressed = touchController.handleLongPress(pt);
        }
    }
}
