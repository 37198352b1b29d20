/*
 * Drives HereMapView under Robolectric on an 800 x 600 view with 256 px tiles, and checks its
 * centre and zoom animations, projection between coordinates and screen points, padding pivot,
 * object registry, renderer replay, scheme and language settings, listeners and route widths.
 * Every test starts from mapOverBaixa, which sizes the view and the engine's viewport before it
 * centres the map. MapGestureTest reuses that setup along with the places and the near and
 * renderer helpers. The scheme test calls Waits.newSettings before and after its steps, so a
 * changed scheme or language does not carry over into other tests.
 */
package app.map.view;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.mapping.MapState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The map engine as the widget drives it, with the no-op renderer: 256 px tiles on an 800 x 600 view. */
@RunWith(RobolectricTestRunner.class)
public class MapEngineTest {
    /**
     * Belem lies about 0.0795 degrees west and 0.0191 degrees south of Baixa, so at zoom 12 it
     * still falls inside the 800 x 600 view.
     */
    static final GeoCoordinate BAIXA = new GeoCoordinate(38.7107, -9.1365), BELEM = new GeoCoordinate(38.6916, -9.2160);
    private HereMapView map;

    @Before
    public void sizedMapOverBaixa() {
        map = mapOverBaixa();
    }

    /** A map 800 x 600 with its engine's viewport, centred on Baixa. */
    static HereMapView mapOverBaixa() {
        AppContext.init(RuntimeEnvironment.getApplication());
        HereMapView map = new HereMapView();
        map.setTileSize(256);
        map.setViewBounds(new RectF(0, 0, 800, 600));
        // The surface gets its size before the engine's viewport and the centring, because a pivot
        // needs a size: an unsized view reports -1, -1, as the padding test shows.
        map.onSurfaceSizeChanged(800, 600);
        // The viewport takes the current zoom, then the height of 600, then the width of 800, in
        // that order.
        map.getMapEngine().setViewport((float) map.getZoomLevel(), 600, 800);
        map.setCenter(BAIXA, Map.Animation.NONE);
        return map;
    }

    /**
     * Each axis is compared on its own with the same tolerance, so a delta of 0 asks for an exact
     * match.
     */
    static void near(GeoCoordinate expected, GeoCoordinate actual, double delta) {
        assertEquals(expected.getLatitude(), actual.getLatitude(), delta);
        assertEquals(expected.getLongitude(), actual.getLongitude(), delta);
    }

    @Test
    public void linearAnimationReachesItsTargetAfterItsSteps() {
        // The call asks for zoom 14 from zoom 12, and the target centre stays on Baixa until the
        // looper runs.
        map.setCenter(BELEM, Map.Animation.LINEAR, 14);
        assertEquals(BAIXA, map.getTargetCenter());
        // idle runs only the work that is due now, so the zoom has moved just a tenth of a level,
        // to 12.1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(19, map.animationFrames);
        assertEquals(12.1, map.getZoomLevel(), 1e-9);
        // One more second on the looper clock lets the animation reach both its centre and its
        // zoom.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        near(BELEM, map.getTargetCenter(), 1e-9);
        assertEquals(14, map.getZoomLevel(), 1e-9);
        assertEquals(CoordinateUtils.toWorldX(BELEM), map.getWorldCenterX(), 1e-12);

        // A box: its centre, at the zoom that keeps it whole in the view; a point box zooms all the way in.
        GeoBoundingBox lisboa = new GeoBoundingBox(new GeoCoordinate(38.80, -9.25), new GeoCoordinate(38.68, -9.08));
        // The box spans 0.17 degrees of longitude and 0.12 of latitude, and it must fit whole in
        // 800 x 600.
        map.zoomToBounds(lisboa, Map.Animation.NONE);
        near(lisboa.getCenter(), map.getTargetCenter(), 1e-6);
        assertEquals(12.19, map.getZoomLevel(), 0.01);
        GeoBoundingBox view = map.getViewportBoundingBox();
        assertTrue(view.contains(lisboa.getTopLeft()) && view.contains(lisboa.getBottomRight()));
        map.zoomToBounds(new GeoBoundingBox(BAIXA, BAIXA), Map.Animation.NONE);
        // A box with no size cannot bound a zoom level, so the zoom stops at 20, the top level.
        assertEquals(20, map.getZoomLevel(), 0);

        // Far past the north-east corner of the world: the view stops at its edges.
        map.animateTo(0.5, 0.5, 3, Map.Animation.NONE, false);
        // At zoom 3 the world is 256 * 8 = 2048 px across, so a pan of 100000 px runs far past
        // every edge.
        map.panBy(100000, -100000, Map.Animation.NONE);
        // 85.0511 degrees is the Web Mercator latitude limit, the top of the square world.
        assertEquals(85.0511, map.getViewportBoundingBox().getTopLeft().getLatitude(), 1e-4);
        assertEquals(180, map.getViewportBoundingBox().getBottomRight().getLongitude(), 1e-9);
    }

    @Test
    public void geoToScreenAndBackReturnsThePoint() {
        PointF belem = map.geoToScreen(BELEM);
        near(BELEM, map.screenToGeo(belem), 1e-6);
        // Baixa is the centre and there is no padding, so it lands exactly on the view's middle.
        assertEquals(new PointF(400, 300), map.geoToScreen(BAIXA));
        // 0.0795 degrees west at 256 * 2^12 px per 360 degrees.
        assertEquals(400 - 0.0795 / 360 * (256 << 12), belem.x, 0.01);
        near(BELEM, map.getMapEngine().toGeoCoordinate(belem.x, belem.y), 1e-6);
        near(BAIXA, map.screenListToGeo(map.geoListToScreen(List.of(BAIXA))).get(0), 1e-9);

        GeoBoundingBox view = map.getViewportBoundingBox();
        // The view is 800 / 1,048,576 of the world's width, about 0.2747 degrees.
        assertEquals(800.0 / (256 << 12) * 360, view.getWidth(), 1e-9);
        near(BAIXA, map.getVisibleCenter(), 0);
        assertEquals(view.toString(), map.getVisibleBoundingBox().toString());
        // The equator's length over 256 * 2^12 px, times the cosine of the latitude.
        assertEquals(29.8, map.getMetersPerPixel(12), 0.1);

        com.here.android.mpa.common.ViewRect r = map.getViewRect(new PointF(100, 100));
        // A 51 px square centred on the point: 100 - 25 = 75 on each axis, and 2 * 25 + 1 = 51.
        assertEquals(List.of(75, 75, 51, 51), List.of(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
    }

    @Test
    public void paddingMovesThePivot() {
        assertEquals(new PointF(400, 300), map.getPivotPoint());
        // The padding reads left, top, right, bottom: the free band runs from x 100 to 800 - 300 =
        // 500, and its middle is 300.
        map.setPadding(100, 0, 300, 0);
        assertEquals(new PointF(300, 300), map.getPivotPoint());
        map.setCenter(BAIXA, Map.Animation.NONE);
        assertEquals(300, map.geoToScreen(BAIXA).x, 0.01);
        // The middle of the padded box in degrees, a little south of the Mercator middle.
        near(BAIXA, map.getVisibleCenter(), 1e-4);
        // Setting a centre point by hand clears the padding back to zeros.
        map.setCenterPoint(new PointF(10, 20));
        assertArrayEquals(new int[]{0, 0, 0, 0}, map.getPadding());
        assertEquals(new PointF(10, 20), map.getPivotPoint());

        // Padding set before the surface has a size: the centring waits until it gets one.
        HereMapView fresh = new HereMapView();
        fresh.setTileSize(256);
        fresh.setPadding(0, 200, 0, 0);
        // With no surface size there is no pivot yet, so -1, -1 is returned.
        assertEquals(new PointF(-1, -1), fresh.getPivotPoint());
        fresh.setCenter(BAIXA, Map.Animation.NONE);
        assertEquals(BAIXA, fresh.getTargetCenter());
        fresh.setViewBounds(new RectF(0, 0, 800, 600));
        fresh.onSurfaceSizeChanged(800, 600);
        // A top padding of 200 leaves y from 200 to 600, whose middle is 400.
        assertEquals(new PointF(400, 400), fresh.getPivotPoint());
        // The shift is reckoned in degrees, so it misses the Mercator middle by a fraction of a pixel.
        assertEquals(400, fresh.geoToScreen(BAIXA).y, 0.05);
    }

    @Test
    public void addedContainersChildrenAreRegisteredAndRemovedAndReplayedToTheRenderer() throws Exception {
        MapContainer container = new MapContainer();
        // The container's inner group is cast to MapObjectGroup so that objects can be added to it
        // directly.
        MapObjectGroup group = (MapObjectGroup) MapObjectBase.getGroup(container);
        MapMarker baixa = new MapMarker(BAIXA), belem = new MapMarker(BELEM);
        group.addObject(baixa);
        assertTrue(map.addObject(container));
        // Baixa's marker is anchored at 400, 300: a point 20 px right and 20 px up hits it, while
        // 40 px right misses.
        assertEquals(List.of(baixa), map.hitTest(new PointF(420, 280)));
        assertTrue(map.hitTest(new PointF(440, 300)).isEmpty());
        group.addObject(belem);
        assertEquals(List.of(belem), map.hitTest(map.geoToScreen(BELEM)));
        // A child added after the container went onto the map still gets the map's back reference.
        assertSame(map, MapObjectBase.wrap(belem).mapViewRef.get());

        MapRoute route = new MapRoute(List.of(BAIXA, BELEM), MapRoute.RenderType.PRIMARY);
        assertTrue(map.addObject(route));
        List<MapObject> hits = map.hitTest(map.geoToScreen(BELEM));
        assertEquals(2, hits.size());
        // One hit is the Belem marker and the other is a piece of the route, so the piece is found
        // by elimination.
        MapObject part = hits.get(0) == belem ? hits.get(1) : hits.get(0);
        assertSame(route, RouteHandle.toMapRoute(((RouteObjectWrapper) MapObjectBase.wrap(part)).getRouteHandle()));

        assertTrue(map.removeObject(container));
        // Removing the container unregisters its children, and the route piece remains as the only
        // hit.
        assertEquals(List.of(part), map.hitTest(map.geoToScreen(BELEM)));
        assertNull(MapObjectBase.wrap(baixa).mapViewRef.get());
        assertNull(MapObjectBase.wrap(container).mapViewRef.get());
        map.removeObject(route);
        assertTrue(map.hitTest(map.geoToScreen(BELEM)).isEmpty());
        // An empty list adds nothing, so the call returns false.
        assertFalse(map.addObjects(new ArrayList<>()));

        // Overlays and objects kept while the renderer refused them reach the next one.
        MapOverlay overlay = new MapOverlay() {
            @Override
            public String getUrl(int x, int y, int zoom) {
                return "http://127.0.0.1/tiles/" + zoom + "/" + x + "/" + y + ".png";
            }
        };
        // With no renderer the overlay is refused, but it is kept for later.
        assertFalse(map.addOverlay(overlay));
        map.addObject(baixa);
        List<String> calls = new ArrayList<>();
        map.setRenderer(renderer(calls, true, 512));
        // setRenderer replays the kept overlay at once.
        assertEquals(List.of("addOverlay " + overlay), calls);
        map.onEngineReady();
        // When the engine is ready it reads the renderer's tile size, re-adds the kept object and
        // adds the overlay again.
        assertEquals(List.of("addOverlay " + overlay, "getTileSize", "addObject " + baixa, "addOverlay " + overlay), calls);
        // The tile size now comes from the renderer, so 512 replaces the 256 set in mapOverBaixa.
        assertEquals(512, map.getTileSize());
        assertTrue(map.removeOverlay(overlay));
        // The Searches counter is keyed by the current scheme, and one accepted addOverlay raises
        // it by one.
        int used = Searches.tracked("overlay-" + map.getMapScheme());
        assertTrue(map.addOverlay(overlay));
        assertEquals(used + 1, Searches.tracked("overlay-" + map.getMapScheme()));
    }

    @Test
    public void schemeChangeReachesListenerAndLanguagesTheSettings() throws Exception {
        Waits.newSettings();
        List<String> told = new ArrayList<>();
        Map.OnSchemeChangedListener listener = told::add;
        map.addSchemeListener(listener);
        // The same listener is added twice on purpose.
        map.addSchemeListener(listener);
        assertEquals("normal.day", map.getMapScheme());
        assertTrue(map.getAvailableSchemes().contains("terrain.day"));
        map.setMapScheme("terrain.day");
        map.setMapScheme("terrain.day");
        // A single entry proves two things: the second add was ignored, and setting the scheme it
        // already had told no one.
        assertEquals(List.of("terrain.day"), told);
        // The scheme is also written to the shared MapSettings under MAP-SCHEME.
        assertEquals("terrain.day", MapSettings.getInstance().getSetting("MAP-SCHEME"));
        map.removeSchemeListener(listener);
        map.setMapScheme("normal.day");
        // After removal the switch back to normal.day is not reported.
        assertEquals(1, told.size());

        assertTrue(map.setPrimaryLanguage(Locale.GERMANY));
        assertEquals("ger", map.getPrimaryLanguage());
        // An unknown language is refused, and the secondary language stays as it was.
        assertFalse(map.setSecondaryLanguage(new Locale("xx")));
        assertTrue(map.setSecondaryLanguage(new Locale("pt")));
        assertEquals("por", map.getSecondaryLanguage());
        assertTrue(map.setSecondaryLanguage(null));
        // Passing null clears the secondary language to an empty string.
        assertEquals("", map.getSecondaryLanguage());
        assertTrue(map.resetPrimaryLanguage());
        // A reset goes back to the default locale's language, passed through
        // LanguageCodes.normalize.
        assertEquals(LanguageCodes.normalize(Locale.getDefault().getLanguage()), map.getPrimaryLanguage());
        Waits.newSettings();
    }

    @Test
    public void transformListenersPositionIndicatorAndBubbleAdapter() {
        Map.OnTransformListener listener = new Map.OnTransformListener() {
            @Override
            public void onMapTransformStart() {
            }

            @Override
            public void onMapTransformEnd(MapState state) {
            }
        };
        map.addTransformListener(listener);
        map.addTransformListener(listener);
        map.addTransformListener(null);
        // The duplicate and the null are both ignored, leaving one listener.
        assertEquals(List.of(listener), map.getTransformListeners());
        map.removeTransformListener(listener);
        assertTrue(map.getTransformListeners().isEmpty());

        assertNotNull(map.getPositionIndicator());
        // The position indicator is created once and the same one is returned each time.
        assertSame(map.getPositionIndicator(), map.getPositionIndicator());
        Map.InfoBubbleAdapter adapter = new Map.InfoBubbleAdapter() {
        };
        map.setInfoBubbleAdapter(adapter);
        assertSame(adapter, map.getInfoBubbleAdapter());
    }

    @Test
    public void objectsSortByZIndexAndTakeTheGroupsVisibilityAndRouteWidths() throws Exception {
        MapObjectGroup layer = new MapObjectGroup(false);
        MapMarker five = marker(5), one = marker(1), three = marker(3);
        // The markers go in with z indexes 5, 1 and 3.
        assertTrue(layer.addObject(five) && layer.addObject(one) && layer.addObject(three));
        // An object already in the group is refused, and so is a container.
        assertFalse(layer.addObject(one));
        assertFalse(layer.addObject(new MapContainer()));
        // The objects come back sorted by z index: 1, 3, 5.
        assertEquals(List.of(one, three, five), layer.getObjects());
        layer.setVisible(false);
        // Hiding the group hides its members.
        assertFalse(MapObjectBase.wrap(one).isVisible());
        layer.setZIndex(2);
        // The group's z index is pushed onto its members, replacing their own 5.
        assertEquals(2, five.getZIndex());
        assertThrows(IllegalArgumentException.class, () -> layer.setZIndex(-1));
        assertTrue(layer.removeObject(marker(0)));
        // The removal succeeds, and clear then empties the group and returns true.
        assertTrue(layer.removeObject(one) && layer.clear());

        // A managing group on a map sets its own z index and visibility on what it adds.
        MapContainer container = new MapContainer();
        container.setZIndex(7);
        map.addObject(container);
        MapMarker added = marker(1);
        ((MapObjectGroup) MapObjectBase.getGroup(container)).addObject(added);
        // The marker had z index 1 and takes the container's 7 when it is added.
        assertEquals(7, added.getZIndex());
        assertEquals(List.of(added), container.getAllMapObjects());
        // Cleared, the group's objects leave the map too.
        assertTrue(((MapObjectGroup) MapObjectBase.getGroup(container)).clear());
        // Clearing the group also drops each object's back reference to the map.
        assertNull(MapObjectBase.wrap(added).mapViewRef.get());

        MapRoute primary = new MapRoute(List.of(BAIXA, BELEM), MapRoute.RenderType.PRIMARY);
        MapRoute secondary = new MapRoute(List.of(BELEM, BAIXA), MapRoute.RenderType.SECONDARY);
        layer.addRoute(primary);
        layer.addRoute(secondary);
        // The argument is the world width in pixels: 256 << 12 is zoom 12, and 256 << 16 further
        // on is zoom 16.
        layer.updateRouteWidths(256 << 12);
        assertEquals(List.of(8, 5), List.of(width(primary), width(secondary)));
        layer.updateRouteWidths(256 << 16);
        // Going from zoom 12 to zoom 16 widens the primary route from 8 to 12 and the secondary
        // from 5 to 8.
        assertEquals(List.of(12, 8), List.of(width(primary), width(secondary)));
        MapRoute late = new MapRoute(List.of(BAIXA), MapRoute.RenderType.PRIMARY);
        layer.addRoute(late);
        // A route added after the last update is flagged, so the next call sizes it even though
        // the world width has not changed.
        assertTrue(RouteHandle.forRoute(late).needsUpdate());
        layer.updateRouteWidths(256 << 16);
        assertEquals(12, width(late));
    }

    /** A renderer that notes each call with its first argument, accepts or refuses, and has the tile size. */
    static MapLayerController renderer(List<String> calls, boolean accepts, int tileSize) {
        // The dynamic proxy stands in for every method of the interface, so the order of calls can
        // be asserted as plain strings.
        return (MapLayerController) Proxy.newProxyInstance(MapEngineTest.class.getClassLoader(),
                new Class<?>[]{MapLayerController.class}, (proxy, method, args) -> {
                    // A call with no arguments is noted by its name alone, as getTileSize is.
                    calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                    Class<?> type = method.getReturnType();
                    // Boolean methods answer accepts and int methods answer tileSize; every other
                    // method gets null, which fits void methods.
                    return type == boolean.class ? (Object) accepts : type == int.class ? (Object) tileSize : null;
                });
    }

    static MapMarker marker(int zIndex) {
        MapMarker marker = new MapMarker(BAIXA);
        marker.setZIndex(zIndex);
        return marker;
    }

    static int width(MapRoute route) throws Exception {
        // The route handle's private width field is read by reflection through Searches.field.
        return Searches.<Integer>field(RouteHandle.forRoute(route), "width");
    }
}
