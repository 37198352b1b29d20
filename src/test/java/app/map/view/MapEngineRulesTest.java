/*
 * Checks the map camera's arithmetic and rules: Web Mercator world coordinates on a square from 0
 * to 1, scale and zoom conversions, route widths per scale, and how HereMapView handles view
 * bounds, zoom limits, padding, pivot and gesture calls. BAIXA, near and the recording renderer
 * come from MapEngineTest. Each camera test initialises AppContext with the Robolectric
 * application and builds its own HereMapView, and the redraw check idles the main looper because
 * redraws are posted there.
 */
package app.map.view;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static app.map.view.MapEngineTest.BAIXA;
import static app.map.view.MapEngineTest.near;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapEngineRulesTest {

    @Test
    public void worldCoordinatesAreWebMercatorFromZeroToOne() {
        GeoCoordinate origin = new GeoCoordinate(0, 0);
        // The origin sits at the centre of the world square; y grows southwards, with 90° north
        // giving 0 and the Mercator latitude limit giving 1.
        assertEquals(0.5, CoordinateUtils.toWorldX(origin), 0);
        assertEquals(0.5, CoordinateUtils.toWorldY(origin), 1e-15);
        assertEquals(0, CoordinateUtils.toWorldY(new GeoCoordinate(90, 0)), 1e-12);
        assertEquals(1, CoordinateUtils.toWorldY(new GeoCoordinate(-85.0511287798066, 180)), 1e-12);
        near(BAIXA, CoordinateUtils.fromWorld(CoordinateUtils.toWorldX(BAIXA), CoordinateUtils.toWorldY(BAIXA)), 1e-12);
        // Scale is tile size times 2^zoom: 256 × 4096 at zoom 12, and 256 × √2 ≈ 362.04, truncated
        // to 362, at zoom 0.5.
        assertEquals(256 << 12, CoordinateUtils.toScale(12, 256));
        assertEquals(362, CoordinateUtils.toScale(0.5, 256));
        // 190° wraps to -170°; clamp pins 21 to the upper bound 20 and -1 to the lower bound 2.
        assertEquals(-170, CoordinateUtils.normalizeLongitude(190), 1e-12);
        assertEquals(20, CoordinateUtils.clamp(21, 2, 20), 0);
        assertEquals(2, CoordinateUtils.clamp(-1, 2, 20), 0);
        // A box spanning -180 to 180 longitude covers the full world width of 1.
        RectF world = CoordinateUtils.toWorldRect(new GeoBoundingBox(new GeoCoordinate(1, -180), new GeoCoordinate(-1, 180)));
        assertEquals(1, world.width(), 0);
        // ZoomScale works from 256-pixel tiles, giving 256 × 2^20 at zoom 20.
        assertEquals(256 * Math.pow(2, 20), ZoomScale.scaleForZoom(20), 0);
    }

    @Test
    public void routeWidthsGrowWithZoomWithinLimits() {
        // Widths come in pairs and grow with scale: with 256-pixel tiles, zoom 2 gives {3, 2},
        // zoom 12 gives {8, 5} and zoom 22 gives {16, 10}.
        assertArrayEquals(new int[]{3, 2}, RouteWidthCalculator.calculate(256 << 2));
        assertArrayEquals(new int[]{8, 5}, RouteWidthCalculator.calculate(256 << 12));
        assertArrayEquals(new int[]{16, 10}, RouteWidthCalculator.calculate(256 << 22));
        // update sets the tile size the scale is measured against, so 512 at zoom 12 gives the
        // same widths as 256 did; an update of 0 changes nothing, and the final call puts 256 back
        // because the setting outlives this test.
        RouteWidthCalculator.update(512);
        assertArrayEquals(new int[]{8, 5}, RouteWidthCalculator.calculate(512 << 12));
        RouteWidthCalculator.update(0);
        assertArrayEquals(new int[]{8, 5}, RouteWidthCalculator.calculate(512 << 12));
        RouteWidthCalculator.update(256);
    }

    @Test
    public void cameraRules() {
        AppContext.init(RuntimeEnvironment.getApplication());
        HereMapView map = new HereMapView();
        // No size yet: an animated move is not applied, the view is empty and has no pivot.
        assertFalse(map.getMapEngine().isReady());
        map.setCenter(BAIXA, Map.Animation.LINEAR);
        // Before the view has a size, the animated move is not applied and the target centre is
        // still the engine's starting one.
        assertEquals(new GeoCoordinate(52.5309129, 13.3848537), map.getTargetCenter());
        assertTrue(map.getViewportBoundingBox().isEmpty());
        // setViewBounds reports whether the bounds changed: empty bounds give false, and the same
        // 800x600 given twice gives true and then false.
        assertFalse(map.setViewBounds(0, 0, 0, 0));
        assertTrue(map.setViewBounds(0, 0, 800, 600));
        assertFalse(map.setViewBounds(0, 0, 800, 600));

        // Zoom 21 throws on setCenter, while out-of-range values passed to setZoomLevelAnimated
        // and setZoomLevel leave the level at 12, and -1 on setCenter keeps the current zoom.
        assertThrows(IllegalArgumentException.class, () -> map.setCenter(BAIXA, Map.Animation.NONE, 21));
        map.setZoomLevelAnimated(1, Map.Animation.NONE);
        map.setZoomLevel(25);
        assertEquals(12, map.getZoomLevel(), 0);
        map.setCenter(BAIXA, Map.Animation.NONE, -1);
        assertEquals(12, map.getZoomLevel(), 0);
        assertThrows(IllegalArgumentException.class, () -> map.setPadding(-1, 0, 0, 0));
        // Even with 500 on the left and 300 on the right of an 800-pixel width, the pivot reads
        // (400, 300), the centre of the whole view, and the padding is returned as set.
        map.setPadding(500, 0, 300, 0);
        assertEquals(new PointF(400, 300), map.getPivotPoint());
        assertArrayEquals(new int[]{500, 0, 300, 0}, map.getPadding());
        // Null arguments and hit tests on a map with no objects give false or null rather than
        // throwing.
        assertFalse(map.removeObjects(null));
        assertNull(map.getViewObjectsAt(new PointF(1, 1)));
        assertNull(map.toViewObjects(null));
    }

    @Test
    public void gestureCallsReachTheCameraAndKeepThePadding() {
        AppContext.init(RuntimeEnvironment.getApplication());
        HereMapView map = new HereMapView();
        map.setTileSize(256);
        map.setViewBounds(new RectF(0, 0, 800, 600));
        map.setCenter(BAIXA, Map.Animation.NONE);
        // With 256-pixel tiles and no zoom given, the integer scale is 256 × 2^12, so the zoom
        // level is 12.
        assertEquals(256 << 12, map.getIntScale());

        // World point (0.5, 0.5) is latitude 0, longitude 0.
        map.animateTo(0.5, 0.5, 4, Map.Animation.NONE, false);
        near(new GeoCoordinate(0, 0), map.getTargetCenter(), 1e-9);
        assertEquals(0.5, map.getWorldCenterX(), 0);
        // Dragging from (100, 100) to (0, 100) moves the content 100 pixels left, so the centre
        // moves 100 pixels east: 100 / (256 × 2^4) world units at zoom 4, with y unchanged.
        map.scrollBy(new PointF(100, 100), new PointF(0, 100));
        assertEquals(0.5 + 100.0 / (256 << 4), map.getWorldCenterX(), 1e-12);
        assertEquals(0.5, map.getWorldCenterY(), 1e-12);

        map.setPadding(0, 100, 0, 0);
        PointF pivot = map.getPivotPoint();
        // setTransformCenter overrides the pivot without touching the padding; once the old pivot
        // is restored, transformPoint leaves (3, 4) unchanged.
        map.setTransformCenter(new PointF(5, 5));
        assertEquals(new PointF(5, 5), map.getPivotPoint());
        assertEquals(100, map.getPadding()[1]);
        map.setTransformCenter(pivot);
        PointF point = new PointF(3, 4);
        map.transformPoint(point);
        assertEquals(new PointF(3, 4), point);

        // The redraw after a gesture waits for the main thread, and a camera move first drops it.
        List<String> calls = new ArrayList<>();
        map.setRenderer(MapEngineTest.renderer(calls, false, 256));
        // Pointer up clears the interacting flag.
        map.setInteracting(true);
        assertTrue(map.getTouchState().interacting);
        map.onPointerUp();
        assertFalse(map.getTouchState().interacting);
        map.finishGesture();
        map.panBy(1, 0, Map.Animation.NONE);
        // The list is cleared after the pan so only what the idle produces is counted; a second
        // finishGesture with no later move yields exactly one requestRedraw.
        calls.clear();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
        map.finishGesture();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("requestRedraw"), calls);
    }
}
