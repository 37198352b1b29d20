/*
 * Robolectric tests of InteractiveMapView holding a HereMapView in a plain Activity, with tiles
 * from a local HTTP server. open() builds a fresh widget and map, lays them out and makes a bitmap
 * of the view's size; draw() renders into that bitmap, and touch() and drag() synthesize
 * MotionEvents that share the last down time. The server starts once per JVM and its port is
 * written to a system property before each test. After each test the property is cleared, the tile
 * content cache is disabled and the default longitude is reset. The tests cover the viewport and
 * tile drawing, pan and fling, hit testing, object listeners, the saved view state, the starting
 * centre and marker long-press.
 */
package app.map.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.mapping.MapState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;
import stubserver.Tiles;

import static app.map.view.MapEngineTest.BAIXA;
import static app.map.view.MapEngineTest.BELEM;
import static app.map.view.MapEngineTest.near;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The map widget in a plain Activity (320 x 470), its tiles from the stand-in tile host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapWidgetTest {
    private static HttpServer server;
    private Activity activity;
    private InteractiveMapView widget;
    private HereMapView map;
    private Bitmap frame;
    private long downTime;

    @Before
    public void standIn() throws Exception {
        if (server == null) {
            server = ApiServer.start(0);
        }
        System.setProperty("app.map.view.host", "http://127.0.0.1:" + server.getAddress().getPort());
        Waits.newSettings();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void restore() {
        System.clearProperty("app.map.view.host");
        TileContentCache.getInstance(activity).setEnabled(false);
        LocationDefaults.get().longitude = 180;
    }

    /** A new widget with a new map, shown as the Activity's content and laid out. */
    private void open() {
        widget = new InteractiveMapView(activity);
        widget.initWithStyle(0, null);
        map = new HereMapView();
        widget.setMap(map);
        activity.setContentView(widget);
        // Idling runs the layout pass, so the bitmap below gets the laid-out size, 320 x 470 as
        // the first test checks.
        shadowOf(Looper.getMainLooper()).idle();
        frame = Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888);
    }

    private void draw() {
        widget.draw(new Canvas(frame));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A MOVE or UP reuses the down time of the last ACTION_DOWN, so all events of one gesture
        // carry the same down time.
        downTime = action == MotionEvent.ACTION_DOWN ? now : downTime;
        widget.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
    }

    /**
     * Four moves, spaced by MapGestureTest.after(16), each a quarter of the offset, then a
     * release: drag(160, 235, 60, 40) passes (175, 245), (190, 255), (205, 265) and (220, 275) and
     * lifts at (220, 275).
     */
    private void drag(float x0, float y0, float dx, float dy) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 4; i++) {
            MapGestureTest.after(16);
            touch(MotionEvent.ACTION_MOVE, x0 + dx * i / 4, y0 + dy * i / 4);
        }
        touch(MotionEvent.ACTION_UP, x0 + dx, y0 + dy);
    }

    private PointF at(GeoCoordinate place) {
        return map.geoToScreen(place);
    }

    @Test
    public void afterLayoutTheEngineViewportIsTheViewAndTheTilesAreDrawn() throws Exception {
        // The defaults are set before open(), so the new map starts centred on BAIXA.
        LocationDefaults.get().latitude = BAIXA.getLatitude();
        LocationDefaults.get().longitude = BAIXA.getLongitude();
        open();
        near(BAIXA, map.getTargetCenter(), 1e-9);
        assertEquals(new RectF(0, 0, 320, 470), map.getViewBounds());
        assertEquals(256, map.getTileSize());
        GeoProjector engine = map.getMapEngine();
        assertTrue(engine.isReady());
        for (PointF p : new PointF[] {new PointF(0, 0), new PointF(320, 470), new PointF(100, 300)}) {
            near(map.screenToGeo(p), engine.toGeoCoordinate(p.x, p.y), 1e-9);
        }
        boolean[] complete = {false};
        widget.addRenderListener(c -> complete[0] = c);
        Searches.idleUntil(() -> {
            draw();
            return complete[0];
        });
        // Tile indices at zoom 12 are world coordinates times 4096, truncated; the sampled pixel
        // lies 20 px below the view's centre.
        int n = 1 << 12;
        int x = (int) (n * CoordinateUtils.toWorldX(BAIXA)), y = (int) (n * CoordinateUtils.toWorldY(BAIXA));
        assertEquals(Tiles.colour(12, x, y), frame.getPixel(160, 235 + 20) & 0xFFFFFF);
        assertEquals("normal.day.grey", map.getMapScheme());
        // Beneath everything the renderer; the position button, 32 x 32, 16 px in from the bottom right corner.
        assertSame(widget.mapRenderer, widget.getChildAt(0));
        // The position button is the last child: 320 − 16 − 32 = 272 to 304 across and 470 − 16 −
        // 32 = 422 to 454 down.
        View button = widget.getChildAt(widget.getChildCount() - 1);
        assertEquals(new Rect(272, 422, 304, 454), new Rect(button.getLeft(), button.getTop(), button.getRight(), button.getBottom()));
    }

    @Test
    public void aPanOnTheWidgetMovesTheMapAndTellsTransformListenersOnce() throws Exception {
        open();
        map.setCenter(BAIXA, Map.Animation.NONE);
        List<String> told = new ArrayList<>();
        map.addTransformListener(new Map.OnTransformListener() {
            public void onMapTransformStart() { told.add("start"); }
            public void onMapTransformEnd(MapState state) { told.add("end"); }
        });
        draw();
        drag(160, 235, 60, 40);
        // The drag moves BAIXA from the centre (160, 235) by exactly (60, 40), so the map follows
        // the finger.
        assertEquals(220, at(BAIXA).x, 0.5);
        assertEquals(275, at(BAIXA).y, 0.5);
        // The fling carries the map on for as long as the widget asks for frames.
        int frames = 0;
        // While the widget stays dirty, each frame advances 16 ms and draws. The 200-frame cap
        // ends the loop either way; more than 20 frames and x past 240 show that motion continued
        // after release.
        while (widget.isDirty() && frames < 200) {
            MapGestureTest.after(16);
            draw();
            frames++;
        }
        assertTrue(frames + " frames", frames > 20 && frames < 200);
        assertTrue(at(BAIXA).x > 240);
        // The drag and the fling that follows it report a single start and end pair.
        assertEquals(List.of("start", "end"), told);
    }

    @Test
    public void objectsAtAPointAreFound() throws Exception {
        open();
        map.setCenter(BAIXA, Map.Animation.NONE, 13.5);
        draw();
        // Placing markers through screenToGeo fixes their screen points: a at (220, 235) and b at
        // (260, 235).
        MapMarker a = new MapMarker(map.screenToGeo(new PointF(220, 235)));
        MapMarker b = new MapMarker(map.screenToGeo(new PointF(260, 235)));
        widget.addObject(a);
        // insertObject answers true the first time and false for an object the widget already
        // holds.
        assertTrue(widget.insertObject(b));
        assertFalse(widget.insertObject(b));
        // A point 5 px off a's position still finds a, while the centre at (160, 235) finds
        // nothing.
        assertEquals(List.of(a), widget.getObjectsAt(new PointF(225, 240)));
        assertEquals(List.of(b), widget.getObjectsAt(new PointF(260, 235)));
        assertEquals(List.of(), widget.getObjectsAt(new PointF(160, 235)));
        // The rules: a rectangle finds what is drawn across it, a route's part is its route, hidden is not found.
        assertEquals(List.of(a), widget.getObjectsIn(new RectF(200, 225, 240, 245)));
        MapRoute route = new MapRoute(List.of(BELEM, BAIXA), MapRoute.RenderType.PRIMARY);
        map.addObject(route);
        assertEquals(List.of(route), widget.getObjectsAt(at(BELEM)));
        // Along its drawn line, between its points, the route is found too; clear of the line it is not.
        PointF mid = new PointF((at(BELEM).x + 3 * at(BAIXA).x) / 4, (at(BELEM).y + 3 * at(BAIXA).y) / 4);
        assertEquals(List.of(route), map.getViewObjectsAt(mid));
        assertEquals(List.of(), map.getViewObjectsAt(new PointF(mid.x, mid.y - 20)));
        a.setVisible(false);
        assertEquals(List.of(), widget.getObjectsIn(new RectF(200, 225, 240, 245)));
        // What the map itself holds is found by a tap's hit test.
        MapMarker c = new MapMarker(map.screenToGeo(new PointF(100, 100)));
        map.addObject(c);
        // A point 10 px to the right of c's position still hits it.
        assertEquals(List.of(c), map.hitTest(new PointF(110, 100)));
        assertEquals(List.of(c), map.getViewObjectsAt(new PointF(110, 100)));
        // Drawn at zoom 17, the route takes that zoom's width.
        map.setZoomLevel(17);
        draw();
        // The width taken is the one for zoom 17, because the route is drawn again after the zoom
        // change.
        assertEquals(13, MapEngineTest.width(route));
    }

    @Test
    public void objectListenersAreToldAndWhatIsDrawnIsWhatTheLayerHolds() {
        open();
        map.setCenter(BAIXA, Map.Animation.NONE);
        List<Object> told = new ArrayList<>();
        widget.addObjectListener(new ObjectListener() {
            public void onObjectAdded(InteractiveMapView view, MapObject object) { told.addAll(List.of("added", object)); }
            public void onLayerAdded(InteractiveMapView view, MapScheme layer) { }
            public void onObjectInserted(InteractiveMapView view, MapObject object) { told.addAll(List.of("inserted", object)); }
        });
        MapMarker a = new MapMarker(BAIXA), b = new MapMarker(BELEM);
        widget.addObject(a);
        widget.insertObject(b);
        // Listeners are told in call order, and addObject and insertObject each have their own
        // callback.
        assertEquals(List.of("added", a, "inserted", b), told);
        draw();
        // The marker's pixel colour sits at the centre after drawing; once the layer is cleared,
        // that pixel differs.
        assertEquals(0xffd32f2f, frame.getPixel(160, 235));
        widget.clearObjectLayer();
        draw();
        assertNotEquals(0xffd32f2f, frame.getPixel(160, 235));
        // Added to the widget, taken off through the map.
        widget.addObject(a);
        // An object added through the widget and removed through the map drops out of both drawing
        // and getObjectsAt.
        map.removeObject(a);
        draw();
        assertNotEquals(0xffd32f2f, frame.getPixel(160, 235));
        assertEquals(List.of(), widget.getObjectsAt(new PointF(160, 235)));
    }

    @Test
    public void theViewStateSurvivesANewWidget() {
        open();
        map.setCenter(BELEM, Map.Animation.NONE, 14.5);
        // The renderer is paused before the next open(), whose new widget and map then come up at
        // the earlier centre and zoom.
        widget.pauseRenderer();
        open();
        near(BELEM, map.getTargetCenter(), 1e-4);
        assertEquals(14.5, map.getZoomLevel(), 1e-9);
        // Saved at longitude -180 (world x 0), it counts as unsaved: the fixed fallback point.
        map.setCenter(new GeoCoordinate(BELEM.getLatitude(), -180), Map.Animation.NONE);
        widget.pauseRenderer();
        open();
        // A centre saved at longitude −180 is treated as unsaved, so the new map opens at the
        // fixed fallback point.
        near(new GeoCoordinate(52.530914, 13.384853), map.getTargetCenter(), 1e-4);
    }

    // The rules the jobs rest on.

    @Test
    public void aNewWidgetCentresOnTheLastFixElseTheDefaultElseBerlin() {
        open();
        // With no location fix, and the defaults as restore() leaves them, the map opens at the
        // fixed fallback point.
        near(new GeoCoordinate(52.5309129, 13.3848537), map.getTargetCenter(), 1e-9);
        // Granting the permission lets the widget read the last known fix, which carries the
        // current time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(BELEM.getLatitude());
        fix.setLongitude(BELEM.getLongitude());
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The default is moved to BAIXA's longitude, yet the map opens at BELEM, so the last fix
        // takes precedence over the default.
        LocationDefaults.get().longitude = BAIXA.getLongitude();
        open();
        near(BELEM, map.getTargetCenter(), 1e-9);
    }

    @Test
    public void aLongPressOnAMarkerGoesToTheTouchListenersUntilReleaseThenADragPans() throws Exception {
        open();
        map.setCenter(BAIXA, Map.Animation.NONE);
        Image icon = new Image();
        // A 30 x 40 icon gives the marker an area under the touch at the view's centre.
        icon.setBitmap(Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888));
        MapMarker marker = new MapMarker(BAIXA).setIcon(icon);
        map.addObject(marker);
        List<String> told = new ArrayList<>();
        widget.getGestures().addOnGestureListener(MapGestureTest.listener(told));
        widget.addGestureListener(new TouchListener() {
            public void onMarkerPressed(MapMarker pressed) { told.add("MarkerPressed"); }
            public void onTouchReleased() { told.add("TouchReleased"); }
        });
        touch(MotionEvent.ACTION_DOWN, 160, 235);
        // settle() lets the long-press delay pass, so the marker becomes the selected one.
        MapGestureTest.settle();
        assertSame(marker, SelectedMarker.getMarker());
        assertSame(icon.getBitmap(), widget.getCurrentMarkerBitmap());
        touch(MotionEvent.ACTION_MOVE, 260, 300);
        touch(MotionEvent.ACTION_UP, 260, 300);
        // While the marker is held, the move to (260, 300) does not pan, so BAIXA stays at x =
        // 160.
        assertEquals(160, at(BAIXA).x, 0.5);
        assertEquals(List.of("PanStart", "LongPress 160,235", "MarkerPressed", "TouchReleased", "PanEnd", "LongPressRelease"), told);
        // Released, the next drag is a new pan.
        told.clear();
        // Once released, a 60 px drag to the right pans again, taking BAIXA from 160 to 220.
        drag(100, 100, 60, 0);
        assertEquals(220, at(BAIXA).x, 0.5);
        assertEquals(List.of("PanStart", "PanEnd"), told);
        widget.resetTouch();
        // resetTouch() clears the bitmap of the held marker.
        assertNull(widget.getCurrentMarkerBitmap());
    }
}
