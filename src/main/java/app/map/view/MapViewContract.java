/*
 * Gathers in one interface what the map engine offers the public map: camera reads and changes,
 * projection between coordinates and screen points, view bounds and padding, languages and
 * schemes, objects and overlays, listeners and touch input. An implementing class holds the camera
 * and objects these methods read and change.
 */
package app.map.view;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.common.ViewRect;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.PositionIndicator;

import java.util.List;
import java.util.Locale;

/** The map engine's side of the public map: what HereMapView offers. */
interface MapViewContract {
    GeoBoundingBox getVisibleBoundingBox();
    GeoCoordinate getVisibleCenter();
    float getWidth();
    /**
     * MapRenderer reads the integer scale, zoom level, target centre and tile size on every pass
     * to place tiles, and draws nothing while the tile size is 0 or less.
     */
    int getIntScale();
    double getZoomLevel();
    void refresh();
    boolean resetPrimaryLanguage();
    String getPrimaryLanguage();
    List<String> getAvailableSchemes();
    PositionIndicator getPositionIndicator();
    GeoBoundingBox getViewportBoundingBox();
    int getTileSize();
    GeoProjector getMapEngine();
    void onEngineReady();
    void setCenterPoint(PointF pp);
    GeoCoordinate getTargetCenter();
    void setRenderer(MapLayerController renderer);
    void setZoomLevel(double level);
    boolean setViewBounds(float left, float top, float right, float bottom);
    void requestRedraw();
    /**
     * Object and overlay changes, single or in lists, each report success as a boolean.
     */
    boolean removeObjects(List<MapObject> list);
    void setViewBounds(RectF viewBounds);
    void setCenter(GeoCoordinate geoCoordinate, Map.Animation animation, double zoomLevel);
    void removeSchemeListener(Map.OnSchemeChangedListener listener);
    boolean setSecondaryLanguage(Locale locale);
    void setWorldCenterY(double worldCenterY);
    void removeTransformListener(Map.OnTransformListener listener);
    void setWorldCenterX(double worldCenterX);
    ViewRect getViewRect(PointF point);
    boolean removeObject(MapObject obj);
    void setCenter(GeoCoordinate geoCoordinate, Map.Animation animation);
    void setCenterAtPoint(PointF centerPoint, Map.Animation animation, double zoomLevel);
    boolean removeOverlay(MapOverlay overlay);
    void setPadding(int left, int top, int right, int bottom);
    void zoomToBounds(GeoBoundingBox bbox, Map.Animation animation);
    void zoomToBounds(GeoBoundingBox boundingBox, int width, int height, Map.Animation animation);
    void scrollBy(PointF from, PointF to);
    void setZoomLevelAnimated(double zoom, Map.Animation animation);
    void zoomAt(double zoom, PointF screenFocus, Map.Animation animation);
    double getMetersPerPixel(double zoomLevel);
    /**
     * The projection MapRenderer and the hit tests of MapObjectImpl and RouteObjectWrapper use to
     * turn coordinates into screen pixels.
     */
    PointF geoToScreen(GeoCoordinate coordinate);
    void addSchemeListener(Map.OnSchemeChangedListener listener);
    void notifySchemeChanged(String name);
    boolean setPrimaryLanguage(Locale locale);
    void addTransformListener(Map.OnTransformListener listener);
    void setAnimationsEnabled(boolean enable);
    boolean handleTouchEvent(MotionEvent event);
    boolean addObject(MapObject obj);
    boolean addObjects(List<MapObject> list);
    List<ViewObject> getViewObjectsAt(PointF point);
    List<ViewObject> getViewObjectsIn(ViewRect viewRect);
    boolean addOverlay(MapOverlay overlay);
}
