package app.map.view;

import com.here.android.mpa.mapping.MapGesture;

/** Tells the gesture listeners that a touch has started moving the map. */
final class GestureStartTask implements Runnable {
    private final MapGestureHandler handler;

    GestureStartTask(MapGestureHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        for (MapGesture.OnGestureListener listener : handler.gestureListeners) {
            listener.onPanStart();
        }
    }
}
