/*
 * A long press hit-tests the map at the point. The first marker found becomes the selected marker,
 * and every listener is told of it. While the controller owns the touch, handleTouch consumes each
 * event and announces the release on up or cancel. reset clears the selection and sends the same
 * release.
 */
package app.map.view;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.MapMarker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Takes over the touch after a long press on a marker, until the finger is lifted. */
class TouchController {
    /**
     * Copy-on-write, so a listener may add or remove listeners from inside a callback without
     * disturbing the loop that is notifying.
     */
    private final List<TouchListener> listeners = new CopyOnWriteArrayList<>();
    private HereMapView map;

    void setMap(HereMapView map) {
        this.map = map;
    }

    void addListener(TouchListener listener) {
        // Null and duplicate listeners are ignored, so each listener is notified once per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeListener(TouchListener listener) {
        listeners.remove(listener);
    }

    /** True, and the marker selected, when the press is on a marker. */
    boolean handleLongPress(PointF point) {
        // With no map set there is nothing to hit-test, and the press is reported as not handled.
        List<ViewObject> objects = map == null ? null : map.getViewObjectsAt(point);
        if (objects != null) {
            // Only the first MapMarker in the hit list counts. Other view objects before it are
            // skipped.
            for (ViewObject object : objects) {
                if (object instanceof MapMarker) {
                    SelectedMarker.setMarker((MapMarker) object);
                    for (TouchListener listener : listeners) {
                        listener.onMarkerPressed((MapMarker) object);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    boolean handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            for (TouchListener listener : listeners) {
                listener.onTouchReleased();
            }
        }
        // Always true: every event is consumed while the controller holds the touch.
        return true;
    }

    /**
     * Clears the selection and sends a release even if no up or cancel event arrived.
     */
    void reset() {
        SelectedMarker.setMarker(null);
        for (TouchListener listener : listeners) {
            listener.onTouchReleased();
        }
    }
}
