/*
 * Feeds synthetic MotionEvents to a MapGestureHandler attached to the map built by
 * MapEngineTest.mapOverBaixa. Each test then checks where points land on screen, the zoom level,
 * and the callbacks a recording listener noted. touch builds each event and hands it to onTouch.
 * after, settle and tapTimePasses move the looper clock, the wall clock or both, because the
 * handler uses the two clocks for different things. Flings are moved on by calling onDraw after
 * each 16 ms step. The later tests pin down the pan threshold, the enable flags, the order in
 * which listeners are asked and which one consumes an event, and the easing curve of a fling.
 */
package app.map.view;

import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapMarker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static android.view.MotionEvent.*;
import static app.map.view.MapEngineTest.BAIXA;
import static app.map.view.MapEngineTest.BELEM;
import static app.map.view.MapEngineTest.near;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Fingers on the map engine of MapEngineTest (zoom 12, 256 px tiles, 800 x 600, centred on the Baixa). */
@RunWith(RobolectricTestRunner.class)
public class MapGestureTest {
    /**
     * The pointer index 1 is shifted into the index bits, so these actions name the second finger
     * going down and coming up.
     */
    static final int DOWN2 = ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, UP2 = ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT;
    HereMapView map;
    MapGestureHandler gestures;
    final List<String> told = new ArrayList<>();
    /**
     * The recorder is built once per test instance, and the tests remove and re-add it by
     * identity.
     */
    MapGesture.OnGestureListener recorder = listener(told);
    /**
     * The time of the last ACTION_DOWN, reused by every later event of that gesture.
     */
    private long downTime;

    @Before
    public void fingersOnAMapOverBaixa() {
        map = MapEngineTest.mapOverBaixa();
        gestures = new MapGestureHandler(map);
        gestures.addOnGestureListener(recorder);
    }

    /** Notes each callback as its name and arguments, and consumes the events named. */
    static MapGesture.OnGestureListener listener(List<String> calls, String... consumes) {
        return (MapGesture.OnGestureListener) Proxy.newProxyInstance(MapGestureTest.class.getClassLoader(),
                new Class<?>[]{MapGesture.OnGestureListener.class}, (proxy, m, args) -> {
                    // equals is answered by identity, so the handler can find a listener when it
                    // is added twice or removed.
                    if (m.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    // The regex strips a leading "on" and a trailing "Event", so a method named
                    // onTapEvent is noted as Tap.
                    StringBuilder call = new StringBuilder(m.getName().replaceAll("^on|Event$", ""));
                    for (Object a : args == null ? new Object[0] : args) {
                        // Points are rounded to whole pixels, and floats are formatted with three
                        // decimals in Locale.US so the output does not depend on the default
                        // locale.
                        call.append(' ').append(a instanceof PointF ? Math.round(((PointF) a).x) + "," + Math.round(((PointF) a).y)
                                : a instanceof Float ? String.format(Locale.US, "%.3f", a) : a);
                    }
                    calls.add(call.toString());
                    // A boolean callback consumes the event only when its noted name is among the
                    // names in consumes.
                    return m.getReturnType() == boolean.class ? Arrays.asList(consumes).contains(call.toString().split(" ")[0]) : null;
                });
    }

    static boolean has(List<String> calls, String name) {
        // Only the name, the first word of each note, is compared.
        return calls.stream().anyMatch(c -> c.split(" ")[0].equals(name));
    }

    /** A touch event now, one pointer (ids 0, 1) per x, y pair, handed to the handler. */
    void touch(int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        // Later events keep the down time of the gesture's ACTION_DOWN.
        downTime = action == ACTION_DOWN ? now : downTime;
        int n = xy.length / 2;
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The remaining obtain arguments set meta state 0, button state 0, precision 1 on both
        // axes, device 0, no edge flags, a touchscreen source and no flags. The assertion requires
        // the handler to consume every event.
        assertTrue(gestures.onTouch(null, obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)));
    }

    /** The app's clock (posted work runs) and the wall clock (pointer speeds, timeouts) move on. */
    static void after(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    /** A second on the app's clock: animations play out, a held finger becomes a long press. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits out the 800 ms that a single tap is held back, then lets the UI thread deliver it. */
    static void tapTimePasses() throws InterruptedException {
        // One real second is longer than the 800 ms hold.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(float x, float y) throws InterruptedException {
        touch(ACTION_DOWN, x, y);
        // The finger stays down for 50 ms.
        after(50);
        touch(ACTION_UP, x, y);
    }

    void doubleTapAndWait() throws Exception {
        tap(200, 200);
        // The two taps are 100 ms apart.
        after(100);
        tap(200, 200);
        // settle lets the zoom animation finish, then tapTimePasses delivers anything that was
        // held back.
        settle();
        tapTimePasses();
    }

    void zoom(double level) {
        assertEquals(level, map.getZoomLevel(), 1e-9);
    }

    void at(GeoCoordinate place, float x, float y) {
        PointF p = map.geoToScreen(place);
        // Half a pixel of tolerance allows for rounding in the projection.
        assertEquals(x, p.x, 0.5);
        assertEquals(y, p.y, 0.5);
    }

    @Test
    public void oneFingerDragsTheMap() throws Exception {
        touch(ACTION_DOWN, 400, 300);
        for (int i = 1; i <= 5; i++) {
            after(16);
            // Five steps of 20 px right and 10 px down add up to 100 px and 50 px.
            touch(ACTION_MOVE, 400 + 20 * i, 300 + 10 * i);
        }
        touch(ACTION_UP, 500, 350);
        at(BAIXA, 500, 350);
        zoom(12);
        // No fling or tap callback follows the drag.
        assertEquals(List.of("PanStart", "PanEnd"), told);
    }

    @Test
    public void twoFingersPinchAroundTheirMidpointAndPanAlong() {
        GeoCoordinate mid = map.screenToGeo(new PointF(200, 200));
        touch(ACTION_DOWN, 150, 200);
        touch(DOWN2, 150, 200, 250, 200);
        touch(ACTION_MOVE, 150, 200, 250, 200);
        // The finger spacing grows from 100 px to 200 px, a ratio of 2, which is one zoom level.
        touch(ACTION_MOVE, 100, 200, 300, 200);
        // Twice the spacing: one level in, the point between the fingers stays under them.
        zoom(13);
        at(mid, 200, 200);
        // The spacing stays at 200 px while the midpoint moves from x 200 to 250, so the map pans
        // 50 px.
        touch(ACTION_MOVE, 150, 200, 350, 200);
        zoom(13);
        at(mid, 250, 200);
        touch(UP2, 150, 200, 350, 200);
        touch(ACTION_UP, 150, 200);
        settle();
        // After release nothing drifts further.
        at(mid, 250, 200);
        assertEquals(List.of("PanStart", "PinchZoom 1.000 200,200", "PinchZoom 0.923 200,200", "PinchZoom 1.000 250,200", "PanEnd"), told);
    }

    @Test
    public void doubleTapZoomsInAtThePoint() throws Exception {
        GeoCoordinate point = map.screenToGeo(new PointF(200, 200));
        doubleTapAndWait();
        zoom(13);
        // The zoom goes from 12 to 13 and the tapped point stays under the finger.
        at(point, 200, 200);
        // Each tap brings its own PanStart and PanEnd, and the DoubleTap call falls between the
        // two pairs.
        assertEquals(List.of("PanStart", "PanEnd", "DoubleTap 200,200", "PanStart", "PanEnd"), told);
    }

    @Test
    public void twoFingerTapZoomsOutOneLevel() throws Exception {
        touch(ACTION_DOWN, 300, 300);
        touch(DOWN2, 300, 300, 500, 300);
        after(50);
        // A drift of 2 px and 3 px still counts as a tap.
        touch(ACTION_MOVE, 302, 300, 500, 303);
        touch(UP2, 302, 300, 500, 303);
        touch(ACTION_UP, 302, 300);
        settle();
        zoom(11);
        // The zoom out is taken about the view's centre, not about the fingers, so the target
        // centre stays on Baixa.
        near(BAIXA, map.getTargetCenter(), 1e-9);
        assertTrue(told.contains("TwoFingerTap 302,300"));
    }

    @Test
    public void longPressAndReleaseReachTheListeners() {
        touch(ACTION_DOWN, 400, 300);
        // The finger is held for a second on the app's clock.
        settle();
        assertEquals(List.of("PanStart", "LongPress 400,300"), told);
        touch(ACTION_UP, 400, 300);
        // The release adds PanEnd and then LongPressRelease, and the map does not move.
        assertEquals(List.of("PanStart", "LongPress 400,300", "PanEnd", "LongPressRelease"), told);
        near(BAIXA, map.getTargetCenter(), 1e-9);
    }

    @Test
    public void singleTapReachesListenersWithTheObjectsUnderIt() throws Exception {
        MapMarker belem = new MapMarker(BELEM);
        map.addObject(belem);
        PointF p = map.geoToScreen(BELEM);
        // A tap 10 px right of the marker's anchor still selects it.
        tap(p.x + 10, p.y);
        tapTimePasses();
        // The selected objects are reported before the tap itself.
        assertEquals(List.of("PanStart", "PanEnd", "MapObjectsSelected [" + belem + "]",
                "Tap " + Math.round(p.x + 10) + "," + Math.round(p.y)), told);
    }

    @Test
    public void flingCarriesTheMapOnAfterRelease() throws Exception {
        touch(ACTION_DOWN, 400, 300);
        for (int i = 1; i <= 3; i++) {
            // Three steps of 30 px, 20 ms apart, set the fling's speed.
            after(20);
            touch(ACTION_MOVE, 400 + 30 * i, 300);
        }
        touch(ACTION_UP, 490, 300);
        at(BAIXA, 490, 300);
        float last = 490;
        for (int frame = 0; frame < 70; frame++) {
            after(16);
            gestures.onDraw();
            // The map must never move back between frames.
            assertTrue(map.geoToScreen(BAIXA).x >= last);
            last = map.geoToScreen(BAIXA).x;
        }
        // The fling has to carry Baixa at least 110 px beyond where the finger let go.
        assertTrue("flung to " + last, last > 600);
        after(16);
        gestures.onDraw();
        // One more frame changes nothing, so the fling has ended.
        at(BAIXA, last, 300);
    }

    // The rules the gestures rest on.

    private void drag(float... xs) throws InterruptedException {
        // Every drag runs along y = 300, with 20 ms between steps.
        touch(ACTION_DOWN, xs[0], 300);
        for (int i = 1; i < xs.length; i++) {
            after(20);
            touch(ACTION_MOVE, xs[i], 300);
        }
        touch(ACTION_UP, xs[xs.length - 1], 300);
    }

    private void twoFingers(float... to) {
        // Both fingers start 100 px apart with their midpoint at 200, 200, then jump to the pair
        // given and lift.
        touch(ACTION_DOWN, 150, 200);
        touch(DOWN2, 150, 200, 250, 200);
        touch(ACTION_MOVE, 150, 200, 250, 200);
        touch(ACTION_MOVE, to);
        touch(UP2, to);
        touch(ACTION_UP, to[0], to[1]);
        settle();
    }

    @Test
    public void panningStartsPastTenPixelsUnlessOffOrTheRendererTakesTheTouch() throws Exception {
        drag(400, 405, 409);
        // The drag covered 9 px in all, under the threshold, so the map has not moved.
        at(BAIXA, 400, 300);
        // Past it only the last step's delta counts.
        drag(400, 405, 425);
        // Worked: the drag to 425 moves the map by 425 - 405 = 20 px, not by 25.
        at(BAIXA, 420, 300);
        gestures.setPanningEnabled(false);
        // With panning off the map stays at 420.
        drag(400, 450, 500);
        gestures.setPanningEnabled(true);
        // This renderer accepts every call, so it takes the drag, and Baixa stays at 420.
        map.setRenderer(MapEngineTest.renderer(new ArrayList<>(), true, 256));
        drag(400, 450, 500);
        at(BAIXA, 420, 300);
    }

    @Test
    public void twoFingerRules() throws Exception {
        // Held still past a second: no tap, and no long press either.
        touch(ACTION_DOWN, 300, 300);
        touch(DOWN2, 300, 300, 500, 300);
        touch(ACTION_MOVE, 300, 300, 500, 300);
        // The fingers are held for 1.1 s on both clocks.
        after(1100);
        touch(ACTION_MOVE, 300, 300, 500, 300);
        touch(UP2, 300, 300, 500, 300);
        touch(ACTION_UP, 300, 300);
        settle();
        zoom(12);
        assertFalse(has(told, "TwoFingerTap") || has(told, "LongPress"));
        // One finger lifted at once, the other pans on: a pan, not a tap.
        touch(ACTION_DOWN, 300, 300);
        touch(DOWN2, 300, 300, 500, 300);
        // The second finger lifts right after it lands.
        touch(UP2, 300, 300, 500, 300);
        for (int i = 1; i <= 4; i++) {
            after(16);
            // Four steps of 50 px carry Baixa 200 px right, to 600.
            touch(ACTION_MOVE, 300 + 50 * i, 300);
        }
        touch(ACTION_UP, 500, 300);
        settle();
        zoom(12);
        at(BAIXA, 600, 300);
        assertFalse(has(told, "TwoFingerTap"));
        // The map is recentred so that the next part starts from Baixa again.
        map.setCenter(BAIXA, Map.Animation.NONE);
        // A listener first in line that consumes the pinch: no zoom, and the next one is not asked.
        gestures.removeOnGestureListener(recorder);
        List<String> first = new ArrayList<>();
        MapGesture.OnGestureListener taker = listener(first, "PinchZoom");
        gestures.addOnGestureListener(taker);
        // The taker sits ahead of the recorder, so it is asked first.
        gestures.addOnGestureListener(recorder);
        told.clear();
        twoFingers(100, 200, 300, 200);
        zoom(12);
        assertFalse(has(told, "PinchZoom"));
        gestures.removeOnGestureListener(taker);
        // No pinch: the fingers only pan. No two-finger pan: the pinch alone keeps their midpoint.
        gestures.setPinchEnabled(false);
        // The midpoint moves from 200, 200 to 200, 250, so Baixa drops 50 px, to 400, 350.
        twoFingers(150, 250, 250, 250);
        zoom(12);
        at(BAIXA, 400, 350);
        // setPinchEnabled returns the handler, so the setters can be chained.
        gestures.setPinchEnabled(true).setTwoFingerPanningEnabled(false);
        GeoCoordinate mid = map.screenToGeo(new PointF(200, 200));
        // A spacing ratio of 2 takes zoom 12 to 13, with no pan on top.
        twoFingers(100, 200, 300, 200);
        zoom(13);
        at(mid, 200, 200);
        // A fixed centre stays.
        gestures.setFixedMapCenterOnMapRotateZoom(true);
        GeoCoordinate centre = map.getTargetCenter();
        // The pinch takes zoom 13 to 14 while the target centre stays put.
        twoFingers(100, 200, 300, 200);
        zoom(14);
        near(centre, map.getTargetCenter(), 1e-9);
        gestures.setTwoFingerTapEnabled(false);
        // The fingers do not move, which would be a two-finger tap, but with the tap off the zoom
        // stays at 14.
        twoFingers(150, 200, 250, 200);
        zoom(14);
        assertFalse(has(told, "TwoFingerTap"));
    }

    @Test
    public void tapRules() throws Exception {
        // The first listener that consumes an event wins; a listener is added once.
        List<String> first = new ArrayList<>();
        MapGesture.OnGestureListener taker = listener(first, "DoubleTap", "Tap");
        gestures.removeOnGestureListener(recorder);
        gestures.addOnGestureListener(taker);
        gestures.addOnGestureListener(taker);
        gestures.addOnGestureListener(null);
        // The second add of taker and the null are ignored, so the taker notes each event once.
        gestures.addOnGestureListener(recorder);
        doubleTapAndWait();
        tap(100, 100);
        tapTimePasses();
        // The consumed double tap does not zoom the map.
        zoom(12);
        assertEquals(List.of("PanStart", "PanEnd", "DoubleTap 200,200", "PanStart", "PanEnd", "PanStart", "PanEnd", "Tap 100,100"), first);
        // The recorder comes after the taker and never gets the consumed events.
        assertFalse(has(told, "DoubleTap") || has(told, "Tap"));
        gestures.removeOnGestureListener(taker);
        // At the top zoom a double tap changes nothing.
        map.setZoomLevel(20);
        doubleTapAndWait();
        zoom(20);
        // All off: no long press, no double tap zoom, no single tap; no rotation, tilt or snapping to north.
        gestures.setAllGesturesEnabled(false);
        MapGesture g = gestures;
        // All twelve flags read false.
        assertFalse(g.isSingleTapEnabled() || g.isDoubleTapEnabled() || g.isLongPressEnabled() || g.isPanningEnabled()
                || g.isPinchEnabled() || g.isKineticPanningEnabled() || g.isTwoFingerPanningEnabled() || g.isTwoFingerTapEnabled()
                || g.isKineticFlickEnabled() || g.isRotateEnabled() || g.isTiltEnabled() || g.isAutoSnapToNorthEnabled());
        assertThrows(UnsupportedOperationException.class, () -> g.setRotateEnabled(true));
        // setTiltEnabled throws before the chained call can run.
        assertThrows(UnsupportedOperationException.class, () -> g.setTiltEnabled(true).setAutoSnapToNorthEnabled(true));
        map.setZoomLevel(12);
        told.clear();
        touch(ACTION_DOWN, 400, 300);
        settle();
        touch(ACTION_UP, 400, 300);
        doubleTapAndWait();
        zoom(12);
        // Three PanStart and PanEnd pairs, for the long press and the two taps, and no other
        // callback.
        assertEquals(List.of("PanStart", "PanEnd", "PanStart", "PanEnd", "PanStart", "PanEnd"), told);
    }

    @Test
    public void flingEasesOutAndStopsOnTouchOrCancelOrWhenOff() throws Exception {
        // Both y control points are 0, so y = t^3. By symmetry x(0.5) = 0.5, which gives 0.5^3 =
        // 0.125.
        CubicBezier ease = new CubicBezier(new PointF(0, 0), new PointF(0, 0), new PointF(1, 0), new PointF(1, 1));
        assertEquals(List.of(0f, 0.125f, 1f), List.of(ease.getInterpolation(0), ease.getInterpolation(0.5f), ease.getInterpolation(1)));
        drag(400, 430, 460, 490);
        fling();
        float x = map.geoToScreen(BAIXA).x;
        assertTrue(x > 490);
        // A finger landing stops the fling: more frames leave Baixa where it was.
        touch(ACTION_DOWN, 400, 300);
        fling();
        at(BAIXA, x, 300);
        touch(ACTION_UP, 400, 300);
        drag(400, 430, 460, 490);
        gestures.cancelKineticPanning();
        // After cancelKineticPanning the frames move nothing.
        fling();
        gestures.setKineticFlickEnabled(false);
        drag(400, 430, 460, 490);
        fling();
        // The two 90 px drags after the first fling add 180 px, and neither flings.
        at(BAIXA, x + 180, 300);
    }

    private void fling() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            after(16);
            gestures.onDraw();
        }
    }
}
