/*
 * Turns raw touch events on a HereMapView into panning, pinch zoom, double-tap zoom-in,
 * two-finger-tap zoom-out and kinetic flicks, and reports taps, long presses, pinches and object
 * selection to registered OnGestureListeners. onTouch feeds single-pointer events to an Android
 * GestureDetector, whose TapGestureListener handles taps and long presses. It then moves the event
 * into map space, lets the map try it first, and routes the rest by action to handleTouchDown,
 * handlePointerMove and handleTouchUp. State is carried between events: previous pointer
 * positions, the down point, twoFingerActive, the pending two-finger tap, and the inherited
 * touchActive, lastPointer and lastEventTime. For double taps, two-finger taps and pinches, the
 * built-in map change runs only when no listener returns true.
 */
package app.map.view;

import android.graphics.PointF;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapGesture;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapGestureHandler extends BaseMapGesture implements
        View.OnTouchListener, MapGesture {
    /**
     * Delay in milliseconds before a single tap is delivered, which leaves time for a second tap
     * to cancel it.
     */
    private static int tapDelayMs = 800;
    /**
     * A copy-on-write list lets listeners add or remove themselves during a dispatch loop without
     * a ConcurrentModificationException.
     */
    List<MapGesture.OnGestureListener> gestureListeners = new CopyOnWriteArrayList<MapGesture.OnGestureListener>();
    private HereMapView map;
    private int touchX;
    private int touchY;
    private boolean longPressActive = false;
    private boolean multiTouch = false;
    private MotionEvent gestureStartEvent;
    private double firstX;
    private double firstY;
    private double secondX;
    private double secondY;
    private double prevFirstX;
    private double prevFirstY;
    private double prevSecondX;
    private double prevSecondY;
    private GestureDetector gestureDetector;
    private float rawDownX;
    private float rawDownY;
    private int downX;
    private int downY;

    // Two-finger tap timeout handling
    private Pair<PointerSample, PointerSample> twoFingerTapStartPoints = null;
    /**
     * Set when a second finger lands; cleared when either finger drifts more than the tolerance in
     * pixels or the timeout in milliseconds passes (see checkTwoFingerTapTimeout).
     */
    private boolean twoFingerTapPending = false;
    private long twoFingerTapTimeoutMs = 1000;
    private double twoFingerTapTolerance = 5.0;
    /**
     * True while two pointers drive the gesture. The move handler uses it to rebase positions when
     * the pointer count changes.
     */
    private boolean twoFingerActive = false;
    private boolean doubleTapZoomActive = false;

    /**
     * Feature switches set by the fluent setters below and read by the handlers; all start
     * enabled.
     */
    private boolean panningEnabled = true;
    private boolean kineticFlickEnabled = true;
    private boolean pinchEnabled = true;
    private boolean singleTapEnabled = true;
    private boolean doubleTapEnabled = true;
    private boolean longPressEnabled = true;
    private boolean twoFingerTapEnabled = true;
    private boolean twoFingerPanEnabled = true;
    private boolean fixedMapCenterOnZoom = false;


    private TapGestureListener tapListener;

    /**
     * lastPointer starts at -1 coordinates so it is non-null before the first touch. The
     * GestureDetector is bound to tapListener, which owns the delayed single-tap timers.
     */
    public MapGestureHandler(HereMapView map) {
        lastPointer = new PointerSample(-1, -1, -1);
        this.map = map;
        tapListener = new TapGestureListener();
        gestureDetector = new GestureDetector(this.map.getContext(),
                tapListener);
        interpolator = new CubicBezier(new PointF(0, 0), new PointF(0, 0), new PointF(1, 0), new PointF(1, 1));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int pointerCount = event.getPointerCount();

        if (event.getPointerCount() == 1) {
            // Runs before setLocation below, so the tap and long-press callbacks receive the
            // event's original coordinates.
            gestureDetector.onTouchEvent(event);
        }


        PointF screenPoint = new PointF(event.getX(), event.getY());
        map.transformPoint(screenPoint);

        // Moves the event itself, so every getX/getY read after this line, including those in the
        // handlers, is in transformed map coordinates.
        event.setLocation(screenPoint.x, screenPoint.y);
        // The map gets the first chance at every event. When it handles one, the local down, move
        // and up logic is skipped, but the bookkeeping above it still runs.
        boolean handled = map.handleTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (event.getPointerCount() == 1) {
                    prevFirstX = event.getX(0);
                    prevFirstY = event.getY(0);
                } else if (event.getPointerCount() > 1) {
                    prevFirstX = event.getX(0);
                    prevFirstY = event.getY(0);
                    prevSecondX = event.getX(1);
                    prevSecondY = event.getY(1);
                }
                map.setInteracting(false);
                // A new touch sequence starts only if the map did not take it and no two-finger
                // gesture is in progress. downX/downY are recorded in every case, as the origin
                // for the 10 px pan threshold.
                if (!handled && !twoFingerActive) {
                    handleTouchDown(event);
                }
                downX = (int) event.getX(0);
                downY = (int) event.getY(0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointerCount > 1) {
                    // Set before the handled check so that a long press is suppressed even when
                    // the map consumed the moves.
                    multiTouch = true;
                }
                if (handled) {
                    return true;
                }

                // On the first move with two pointers, the previous positions are rebased to the
                // current ones, so the first pinch step starts from a ratio of 1 instead of
                // jumping.
                if (!twoFingerActive && pointerCount > 1) {
                    prevFirstX = event.getX(0);
                    prevFirstY = event.getY(0);
                    prevSecondX = event.getX(1);
                    prevSecondY = event.getY(1);
                    twoFingerActive = true;
                }

                // On dropping back to one finger, the gesture and velocity baseline are reset so
                // that panning resumes from the remaining finger without a jump.
                if (twoFingerActive && pointerCount == 1) {
                    prevFirstX = event.getX(0);
                    prevFirstY = event.getY(0);
                    resetGesture();
                    lastPointer.set(event.getX(), event.getY(), event.getPointerId(0));
                    lastEventTime = System.currentTimeMillis();
                    twoFingerActive = false;
                }

                map.setInteracting(true);
                handlePointerMove(event);
                break;
            case MotionEvent.ACTION_UP: {
                if (pointerCount == 1) {
                    multiTouch = false;
                }
                if (!handled) {
                    handleTouchUp(event);
                }
                twoFingerActive = false;
            }
            break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Extracts the index of the pointer that went up. For example, an action of 0x0106
                // gives index 1.
                int idx = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (idx == 0 || idx == 1) {
                    map.onPointerUp();
                }
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                int idx = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                // Only the second pointer landing starts two-finger tracking. Both current and
                // previous positions are seeded with its coordinates, and a possible two-finger
                // tap is recorded.
                if (idx == 1) {
                    firstX = prevFirstX = event.getX(0);
                    firstY = prevFirstY = event.getY(0);
                    secondX = prevSecondX = event.getX(1);
                    secondY = prevSecondY = event.getY(1);
                    startTwoFingerTap(event);
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL:
                stopKineticPanning();
                break;
        }

        // Every event is reported as consumed, whether or not anything acted on it.
        return true;
    }

    @Override
    public void addOnGestureListener(OnGestureListener listener) {
        // Null and duplicate listeners are ignored, so each listener is notified at most once per
        // event.
        if (listener != null && !gestureListeners.contains(listener)) {
            gestureListeners.add(listener);
        }
    }

    @Override
    public void cancelKineticPanning() {
        stopKineticPanning();
    }

    @Override
    public boolean isDoubleTapEnabled() {
        return doubleTapEnabled;
    }

    @Override
    public boolean isFixedMapCenterOnMapRotateZoom() {
        return fixedMapCenterOnZoom;
    }

    @Override
    public boolean isKineticFlickEnabled() {
        return kineticFlickEnabled;
    }

    @Override
    public boolean isLongPressEnabled() {
        return longPressEnabled;
    }

    @Override
    public boolean isPanningEnabled() {
        return panningEnabled;
    }

    @Override
    public boolean isPinchEnabled() {
        return pinchEnabled;
    }

    @Override
    public boolean isSingleTapEnabled() {
        return singleTapEnabled;
    }

    @Override
    public boolean isTwoFingerPanningEnabled() {
        return twoFingerPanEnabled;
    }

    @Override
    public boolean isTwoFingerTapEnabled() {
        return twoFingerTapEnabled;
    }


    @Override
    public void removeOnGestureListener(OnGestureListener listener) {
        if (listener != null) {
            gestureListeners.remove(listener);
        }
    }

    @Override
    public MapGesture setAllGesturesEnabled(boolean enabled) {
        // Chains the eight enable setters. fixedMapCenterOnZoom is left unchanged.
        return setDoubleTapEnabled(enabled)
                .setKineticFlickEnabled(enabled)
                .setLongPressEnabled(enabled)
                .setPanningEnabled(enabled)
                .setPinchEnabled(enabled)
                .setSingleTapEnabled(enabled)
                .setTwoFingerPanningEnabled(enabled)
                .setTwoFingerTapEnabled(enabled);
    }

    @Override
    public MapGesture setAutoSnapToNorthEnabled(boolean b) {
        // Auto-snap, rotation and tilt cannot be turned on: their setters throw and their getters
        // return false.
        throw new UnsupportedOperationException("AutoSnapToNorth is not supported in this SDK");
    }

    @Override
    public MapGesture setDoubleTapEnabled(boolean enabled) {
        doubleTapEnabled = enabled;
        return this;
    }

    @Override
    public MapGesture setFixedMapCenterOnMapRotateZoom(boolean enabled) {
        fixedMapCenterOnZoom = enabled;
        return this;
    }

    @Override
    public MapGesture setKineticFlickEnabled(boolean enabled) {
        this.kineticFlickEnabled = enabled;
        return this;
    }

    @Override
    public MapGesture setLongPressEnabled(boolean enabled) {
        longPressEnabled = enabled;
        return this;
    }

    @Override
    public MapGesture setPanningEnabled(boolean enabled) {
        this.panningEnabled = enabled;
        return this;
    }

    @Override
    public MapGesture setPinchEnabled(boolean enabled) {
        this.pinchEnabled = enabled;
        return this;
    }

    @Override
    public MapGesture setRotateEnabled(boolean b) {
        throw new UnsupportedOperationException("Rotation is not supported in this SDK");
    }

    @Override
    public MapGesture setSingleTapEnabled(boolean enabled) {
        this.singleTapEnabled = enabled;
        return this;
    }

    @Override
    public MapGesture setTiltEnabled(boolean b) {
        throw new UnsupportedOperationException("Tilt is not supported in this SDK");
    }

    @Override
    public MapGesture setTwoFingerPanningEnabled(boolean enabled) {
        twoFingerPanEnabled = enabled;
        return this;
    }

    @Override
    public MapGesture setTwoFingerTapEnabled(boolean enabled) {
        twoFingerTapEnabled = enabled;
        return this;
    }

    @Override
    public boolean isAutoSnapToNorthEnabled() {
        return false;
    }

    @Override
    public boolean isRotateEnabled() {
        return false;
    }

    @Override
    public boolean isTiltEnabled() {
        return false;
    }

    private void handleTwoFingerPanEnd(MotionEvent event) {
        // Pending single taps are cancelled so that the lifting finger is not also reported as a
        // tap after tapDelayMs.
        tapListener.cancelPendingTaps();
        stopKineticPanning();
    }

    private void handleTwoFingerTapEnd(MotionEvent event) {
        tapListener.cancelPendingTaps();
        stopKineticPanning();
        // Listeners get the two-finger tap first. If none handles it, the map zooms out by one
        // level.
        handleTwoFingerTap(event);
        // Cleared, so the next two-finger contact starts new tracking in startTwoFingerTap.
        twoFingerTapStartPoints = null;
        twoFingerTapPending = false;
    }

    private void handleTwoFingerTap(MotionEvent event) {

        if (!twoFingerTapEnabled) {
            return;
        }

        PointF screenPoint = new PointF(event.getX(), event.getY());
        boolean handled = dispatchTwoFingerTap(screenPoint);
        if (!handled) {
            zoomOutOnTap(event);
        }
    }


    private void zoomOutOnTap(MotionEvent e) {
        GeoCoordinate oldCenter = map.getTargetCenter();

        // Keeps the current target center and lowers the zoom by exactly one level. For example,
        // 14.3 becomes 13.3, animated linearly.
        double newZoom = map.getZoomLevel() - 1;
        map.animateTo(
                CoordinateUtils.toWorldX(oldCenter), CoordinateUtils.toWorldY(oldCenter),
                newZoom, Map.Animation.LINEAR, true);

    }

    private void handlePanMove(MotionEvent event) {

        if (!panningEnabled) return;
        if (event == null) return;

        firstX = event.getX(0);  // update pointer-0 coords
        firstY = event.getY(0);
        this.touchX = (int) this.firstX;
        this.touchY = (int) this.firstY;

        // The map moves only after the finger has left a box of more than 10 px around the down
        // point. prevFirst is still updated inside the box, so the first real step is small.
        if ((Math.abs(this.touchX - downX) > 10) || (Math.abs(this.touchY - downY) > 10)) {

            double scaleFactor = map.getIntScale();

            double startCenterX = map.getWorldCenterX();
            double dx = firstX - prevFirstX;
            // The screen delta is divided by map.getIntScale() to give world units, and the center
            // moves opposite to the finger. For example, dx 20 with a scale of 4 moves the center
            // 5 to the left.
            startCenterX -= dx / scaleFactor;

            double startCenterY = map.getWorldCenterY();
            double dy = firstY - prevFirstY;
            startCenterY -= dy / scaleFactor;

            map.animateTo(startCenterX, startCenterY,
                    map.getZoomLevel(), Map.Animation.NONE, true);

            map.setInteracting(true);
        }
        prevFirstX = firstX;
        prevFirstY = firstY;


        if (gestureStartEvent == null) {
            // First movement.
            gestureStartEvent = event;
        }

        float timeSinceLastEvent = System.currentTimeMillis() - lastEventTime;

        // Velocity is in pixels per millisecond, measured from lastPointer to the current
        // pointer-0 position. The superclass uses it for kinetic panning.
        recordVelocity(
                (this.touchX - lastPointer.getPoint().x) / timeSinceLastEvent,
                (this.touchY - lastPointer.getPoint().y) / timeSinceLastEvent);

        lastPointer.set(event.getX(), event.getY(), event.getPointerId(0));

        lastEventTime = System.currentTimeMillis();
    }

    private void handleTouchDown(MotionEvent event) {
        // Clears inherited gesture state before each new touch. The block below runs only if no
        // touch is already active.
        resetGesture();

        if (!touchActive) {
            touchActive = true;
            postGestureStart();
            lastPointer.set(event.getX(), event.getY(), event.getPointerId(0));
            this.lastEventTime = System.currentTimeMillis();
            rawDownX = event.getRawX();
            rawDownY = event.getRawY();
            this.touchX = (int) rawDownX;
            this.touchY = (int) rawDownY;
            long downTime = event.getEventTime();
            // The event is copied because MotionEvent objects passed to onTouch are recycled by
            // the framework after dispatch.
            gestureStartEvent = MotionEvent.obtain(event);
            map.setInteracting(false);
            // Re-issues the current target center and zoom with no animation as the touch begins.
            map.animateTo(
                    CoordinateUtils.toWorldX(map.getTargetCenter()), CoordinateUtils.toWorldY(map.getTargetCenter()),
                    map.getZoomLevel(), Map.Animation.NONE, true);
        }
    }

    private void handlePointerMove(MotionEvent event) {
        int pointerCount = event.getPointerCount();


        if (pointerCount == 2) {
            if (twoFingerTapEnabled) {
                // Two-finger tap tracking only exists when it is enabled, see startTwoFingerTap.
                checkTwoFingerTapTimeout(event);
            }
            // Pinch and two-finger pan are processed on every two-pointer move, even when the tap
            // check above has just dropped the pending tap.
            handleTwoFingerMove(event);
            twoFingerActive = true;
        } else if (pointerCount == 1 && !twoFingerActive) {
            // The finger left of a two-finger contact drops the pending two-finger tap once it
            // drifts more than twoFingerTapTolerance px from where it landed.
            if (twoFingerTapPending && twoFingerTapStartPoints != null && (event.getPointerId(0) == 1 ? twoFingerTapStartPoints.second : twoFingerTapStartPoints.first)
                    .distanceTo(new PointerSample(event.getX(0), event.getY(0), 0)) > twoFingerTapTolerance) {
                twoFingerTapStartPoints = null;
                twoFingerTapPending = false;
            }
            handlePanMove(event);
        }
    }

    private void handleTouchUp(MotionEvent event) {
        boolean endGesture = false;
        int pointerCount = event.getPointerCount();
        // On release, a pending two-finger tap wins over a two-finger pan, which wins over a
        // single-finger pan end. finishGesture is called only when one of them reports an end.
        if (twoFingerTapEnabled && twoFingerTapPending) {
            handleTwoFingerTapEnd(event);
            endGesture = true;
        } else if (twoFingerPanEnabled && twoFingerActive) {
            handleTwoFingerPanEnd(event);
            endGesture = true;
        } else if (pointerCount == 1) {
            endGesture = endPanGesture(event);
        }


        if (endGesture) {
            map.finishGesture();
        }
    }

    private void handleTwoFingerMove(MotionEvent event) {

        // Nothing happens when both pinch and two-finger pan are off, and the previous positions
        // are not updated.
        if (!twoFingerPanEnabled && !pinchEnabled) {
            return;
        }


        firstX = event.getX(0);  // update pointer-0 coords
        firstY = event.getY(0);
        secondX = event.getX(1);
        secondY = event.getY(1);

        double midX = (firstX + secondX) / 2;
        double midY = (firstY + secondY) / 2;

        double ds = Math.sqrt(Math.pow(firstX - secondX, 2) + Math.pow(firstY - secondY, 2));
        double dsPrev = Math.sqrt(Math.pow(prevFirstX - prevSecondX, 2) + Math.pow(prevFirstY - prevSecondY, 2));

        // Zoom changes by the ratio minus one. For example, fingers moving from 100 px to 150 px
        // apart give a ratio of 1.5 and raise zoom 10 to 10.5. The listener receives
        // oldZoom/newZoom, about 0.952 here.
        double zoomRatio = ds / dsPrev;
        double oldZoom = map.getZoomLevel();
        double newZoom = oldZoom + (zoomRatio - 1);

        // With pinch off, zoom is held and the ratio is forced to 1, so the center math below
        // reduces to a plain pan.
        if (!pinchEnabled) {
            newZoom = oldZoom;
            zoomRatio = 1;
        }
        // A listener that consumes the pinch stops all map movement for this step, and the
        // previous positions keep their older values.
        if (pinchEnabled && dispatchPinchZoom((float) (oldZoom / newZoom), new PointF((float) midX, (float) midY))) {
            return;
        }

        // Like one finger pan
        this.touchX = (int) this.firstX;
        this.touchY = (int) this.firstY;


        GeoProjector projector = map.getMapEngine();
        double centerX = map.getWorldCenterX();
        double centerY = map.getWorldCenterY();

        if (twoFingerPanEnabled && !fixedMapCenterOnZoom) {
            //calculate difference between midpoint and center of map (as seen on screen),
            //then calculate translated screen coordinate corresponding to center of map

            double originalMidX = (prevFirstX + prevSecondX) / 2;
            double originalMidY = (prevFirstY + prevSecondY) / 2;

            double mapScreenX = map.getWidth() / 2.0;
            double mapScreenY = map.getHeight() / 2.0;

            // If the finger midpoint moved 30 px to the right, the new center is read from 30 px
            // left of screen center, so the map follows the fingers.
            double translatedScreenX = mapScreenX + originalMidX - midX;
            double translatedScreenY = mapScreenY + originalMidY - midY;

            GeoCoordinate newCenterGeo = projector.toGeoCoordinate((float) translatedScreenX, (float) translatedScreenY);
            centerX = CoordinateUtils.toWorldX(newCenterGeo);
            centerY = CoordinateUtils.toWorldY(newCenterGeo);
        }

        GeoCoordinate pinchGeo = projector.toGeoCoordinate((float) midX, (float) midY);
        double pinchGeoX = CoordinateUtils.toWorldX(pinchGeo);
        double pinchGeoY = CoordinateUtils.toWorldY(pinchGeo);

        // Scales the center's distance from the world point under the midpoint by 1/ratio, which
        // keeps that point under the fingers. For example, pinch x 100, center 140 and ratio 2
        // give 120.
        double newCenterX = fixedMapCenterOnZoom ? centerX : pinchGeoX + (centerX - pinchGeoX) / zoomRatio;
        double newCenterY = fixedMapCenterOnZoom ? centerY : pinchGeoY + (centerY - pinchGeoY) / zoomRatio;


        // The pivot is switched only for this animateTo call: the midpoint, or the view center
        // when the center is fixed.
        PointF originalPivot = map.getPivotPoint();
        PointF newPivot = new PointF(fixedMapCenterOnZoom ? map.getWidth() / 2 : (float) midX, fixedMapCenterOnZoom ? map.getHeight() / 2 : (float) midY);

        // The pivot is restored right after the call, so only this animateTo uses the midpoint.
        map.setTransformCenter(newPivot);

        map.animateTo(newCenterX, newCenterY,
                newZoom, Map.Animation.NONE, true);

        map.setTransformCenter(originalPivot);


        prevFirstX = firstX;
        prevFirstY = firstY;
        prevSecondX = secondX;
        prevSecondY = secondY;

        map.setInteracting(true);
    }


    private boolean endPanGesture(MotionEvent event) {
        // handled starts as true and is never set to false, so a single-pointer release always
        // leads to finishGesture.
        boolean handled = true;
        if (touchActive) {
            touchActive = false;
            handled = true;

            // If a gesture has taken place..
            if (kineticFlickEnabled && !doubleTapZoomActive && !longPressActive) {
                startKineticPanning();
            }

            if (!touchActive) {
                postGestureEnd();
            }
        }
        // A long press set by TapGestureListener.onLongPress is released here: listeners are told,
        // and the flag is cleared for the next touch.
        if (longPressActive) {
            handled = true;
            dispatchLongPressRelease();
            longPressActive = false;
        }
        doubleTapZoomActive = false;
        return handled;
    }


    private void checkTwoFingerTapTimeout(MotionEvent event) {
        if (!twoFingerTapPending || twoFingerTapStartPoints == null) {
            return;
        }
        PointerSample sampleA = new PointerSample(event.getX(0), event.getY(0), 0);
        PointerSample sampleB = new PointerSample(event.getX(1), event.getY(1), 0);

        double distA = twoFingerTapStartPoints.first.distanceTo(sampleA);
        double distB = twoFingerTapStartPoints.second.distanceTo(sampleB);

        // The pending two-finger tap is dropped once either finger drifts more than
        // twoFingerTapTolerance px, or more than twoFingerTapTimeoutMs has passed since lastEventTime.
        // The release then ends as a pan.
        boolean timedOut = System.currentTimeMillis() - lastEventTime > twoFingerTapTimeoutMs;

        // Keep the pending tap only while it is within the timeout and both fingers stayed in place
        if (!timedOut && !(distA > twoFingerTapTolerance) && !(distB > twoFingerTapTolerance)) {
            return;
        }
        twoFingerTapStartPoints = null;
        twoFingerTapPending = false;
    }

    private void startTwoFingerTap(MotionEvent event) {
        if (twoFingerTapEnabled) {
            // A tap already being tracked is kept, so a third finger landing does not restart the
            // timer or the positions.
            if (twoFingerTapStartPoints == null) {
                twoFingerTapPending = true;
                PointerSample first = new PointerSample(event.getX(0), event.getY(0), 0);
                PointerSample second = new PointerSample(event.getX(1), event.getY(1), 1);
                twoFingerTapStartPoints = new Pair<>(first, second);
            }
        }
    }

    @Override
    protected synchronized void stopKineticPanning() {
        // touchActive is sampled before the superclass call, and gesture end is posted only if a
        // touch was active at that moment.
        boolean posted = touchActive;
        super.stopKineticPanning();
        if (posted) {
            postGestureEnd();
        }
    }


    private void handleDoubleTapZoom(MotionEvent e) {
        double zoomScaleFactor;
        double oldZoom;
        doubleTapZoomActive = true;
        GeoProjector projector = map.getMapEngine();
        GeoCoordinate centerGeo;

        if (projector != null && projector.isReady()) {
            double centerX;
            double centerY;

            oldZoom = map.getZoomLevel();

            // Does nothing at or above the map's maximum zoom, or when the projector is missing or
            // not ready. doubleTapZoomActive is still set, which blocks the flick on release.
            if (oldZoom < map.getMaxZoomLevel()) {
                // Zoom in

                double tapX = e.getX();
                double tapY = e.getY();

                // Passes oldZoom + 1 to CoordinateUtils.clamp with bounds 2 and 20.
                double newZoom = CoordinateUtils.clamp(oldZoom + 1, 2, 20);
                zoomScaleFactor = Math.pow(2, newZoom) / Math.pow(2, oldZoom);

                centerGeo = projector.toGeoCoordinate((float) tapX, (float) tapY);
                double tapGeoX = CoordinateUtils.toWorldX(centerGeo);
                double tapGeoY = CoordinateUtils.toWorldY(centerGeo);

                centerX = map.getWorldCenterX();
                centerY = map.getWorldCenterY();

                // Same pivot rule as the pinch, using the 2^zoom scale. For example, zoom 10 to 11
                // gives a factor of 2, so tap x 100 and center 140 give a new center of 120.
                double newCenterX = tapGeoX + (centerX - tapGeoX) / zoomScaleFactor;
                double newCenterY = tapGeoY + (centerY - tapGeoY) / zoomScaleFactor;

                this.map.animateTo(
                        newCenterX, newCenterY,
                        newZoom,
                        Map.Animation.LINEAR, true
                );
            }
        }
    }

    private void postGestureEnd() {
        Runnable task = new GestureEndTask(this);
        // Runs the task directly when ThreadUtils.isOffUiThread() is false; otherwise it hands the
        // task to UiThread.post. Gesture start and gesture end use the same rule.
        if (!ThreadUtils.isOffUiThread()) {
            task.run();
        } else {
            UiThread.post(task);
        }
    }

    private void postGestureStart() {
        Runnable task = new GestureStartTask(this);
        if (!ThreadUtils.isOffUiThread()) {
            task.run();
        } else {
            UiThread.post(task);
        }
    }

    private boolean dispatchMapObjectTap(PointF point) {
        boolean handled = false;
        // Objects from hitTest are merged with those from getViewObjectsAt, skipping duplicates,
        // by adding to the list returned from toViewObjects.
        List<ViewObject> objects = map.toViewObjects(map.hitTest(point));
        List<ViewObject> mapObjects = map.getViewObjectsAt(point);
        if (objects != null) {
            if (mapObjects != null && mapObjects.size() > 0) {
                for (ViewObject obj : mapObjects) {
                    if (!objects.contains(obj)) {
                        objects.add(obj);
                    }
                }
            }

            if (objects.size() > 0) {
                for (MapGesture.OnGestureListener listener : gestureListeners) {
                    handled = listener.onMapObjectsSelected(objects);
                    if (handled) {
                        break;
                    }
                }
            }
        }
        // The plain tap goes to listeners only if no listener took the object selection, or if no
        // objects were found.
        if (!handled) {
            for (MapGesture.OnGestureListener listener : gestureListeners) {
                handled = listener.onTapEvent(point);
                if (handled) {
                    break;
                }
            }
        }
        return handled;
    }

    private boolean dispatchLongPress(PointF point) {
        boolean handled = false;
        for (MapGesture.OnGestureListener listener : gestureListeners) {
            handled = listener.onLongPressEvent(point);
            if (handled) {
                break;
            }
        }
        return handled;
    }

    @Override
    public boolean isKineticPanningEnabled() {
        return kineticFlickEnabled;
    }

    private void dispatchLongPressRelease() {
        for (MapGesture.OnGestureListener listener : gestureListeners) {
            listener.onLongPressRelease();
        }
    }

    @Override
    protected void onPointersMoved(PointerSample previous, PointerSample current) {
        // Scrolls the map by the offset between two pointer samples supplied by the superclass.
        this.map.scrollBy(previous.getPoint(), current.getPoint());
    }

    private boolean dispatchDoubleTap(PointF point) {
        boolean handled = false;
        for (MapGesture.OnGestureListener listener : gestureListeners) {
            handled = listener.onDoubleTapEvent(point);
            if (handled) {
                break;
            }
        }
        return handled;
    }

    private boolean dispatchPinchZoom(float deltaScale, PointF center) {
        boolean handled = false;
        for (MapGesture.OnGestureListener listener : gestureListeners) {
            handled = listener.onPinchZoomEvent(deltaScale, center);
            if (handled) {
                break;
            }
        }
        return handled;
    }

    private boolean dispatchTwoFingerTap(PointF point) {
        boolean handled = false;
        for (MapGesture.OnGestureListener listener : gestureListeners) {
            handled = listener.onTwoFingerTapEvent(point);
            if (handled) {
                break;
            }
        }
        return handled;
    }

    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * One Timer per pending single tap. Each Timer runs its own background thread until
         * cancelled.
         */
        private List<Timer> pendingTimers;

        private TapGestureListener() {
            pendingTimers = new CopyOnWriteArrayList<Timer>();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (doubleTapEnabled) {
                // Cancelling every pending timer stops the first tap of the double tap from also
                // being delivered as a single tap.
                for (Timer timer : pendingTimers) {
                    timer.cancel();
                }
                pendingTimers.clear();

                PointF point = new PointF(e.getX(), e.getY());
                boolean handled = dispatchDoubleTap(point);
                // Listeners may take the double tap; otherwise the map zooms in around the tap
                // point.
                if (!handled) {
                    handleDoubleTapZoom(e);
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (longPressEnabled) {
                // Long press is ignored while more than one finger is down, and longPressActive is
                // set only when a press was dispatched.
                if (!multiTouch) {
                    PointF screenPos = new PointF(e.getX(), e.getY());
                    dispatchLongPress(screenPos);
                    longPressActive = true;
                }


            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (singleTapEnabled) {
                Timer timer = new Timer();
                // The tap is not delivered here. A timer fires after tapDelayMs unless a double
                // tap or two-finger tap cancels it first.
                timer.schedule(new TapTimerTask(new PointF(e.getX(), e.getY()), timer), tapDelayMs);
                pendingTimers.add(timer);
            }
            return true;
        }

        public void cancelPendingTaps() {
            for (Timer timer : pendingTimers) {
                timer.cancel();
            }
            pendingTimers.clear();
        }

        class TapTimerTask extends TimerTask {
            private final Timer timer;
            final PointF tapPoint;

            public TapTimerTask(PointF tapPoint, Timer timer) {
                // Copies the point, so later changes to the caller's PointF do not move the tap.
                this.tapPoint = new PointF(tapPoint.x, tapPoint.y);
                this.timer = timer;
            }

            boolean dispatch() {
                return dispatchMapObjectTap(tapPoint);
            }

            @Override
            public void run() {
                // Runs on the Timer thread: it passes itself to a TapDispatchTask posted to the UI
                // thread, then drops and cancels its own Timer so that thread ends.
                UiThread.post(new TapDispatchTask(this));
                pendingTimers.remove(timer);
                timer.cancel();
            }

        }
    }

}
