package app.map.view;

import com.here.android.mpa.mapping.MapGesture;

/** Tells the gesture listeners that the touch moving the map has ended. */
final class GestureEndTask implements Runnable {
    private final MapGestureHandler handler;

    GestureEndTask(MapGestureHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        for (MapGesture.OnGestureListener listener : handler.gestureListeners) {
            listener.onPanEnd();
        }
    }
}
