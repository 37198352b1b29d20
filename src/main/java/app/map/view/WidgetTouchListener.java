package app.map.view;

import com.here.android.mpa.mapping.MapMarker;

/** The widget's own touch listener: it redraws for a pressed marker and gives the touch back to the gestures on release. */
class WidgetTouchListener implements TouchListener {
    private final InteractiveMapView view;

    WidgetTouchListener(InteractiveMapView view) {
        this.view = view;
    }

    @Override
    public void onMarkerPressed(MapMarker marker) {
        view.invalidate();
    }

    @Override
    public void onTouchReleased() {
        view.longPressed = false;
    }
}
