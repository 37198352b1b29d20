/*
 * Registered as a positioning listener, it recentres the widget's map on each fix with linear
 * animation while tracking mode is anything but NONE.
 */
package app.map.view;

import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.mapping.Map;

/** Keeps the widget's map on each new position while it follows the position. */
class FollowModeListener implements PositioningManager.OnPositionChangedListener {
    private final InteractiveMapView view;

    FollowModeListener(InteractiveMapView view) {
        this.view = view;
    }

    @Override
    public void onPositionUpdated(GeoPosition position) {
        // Updates that arrive before the widget has a map are dropped.
        if (view.trackingMode != InteractiveMapView.TrackingMode.NONE && view.map != null) {
            view.map.setCenter(position.getCoordinate(), Map.Animation.LINEAR);
        }
    }
}
