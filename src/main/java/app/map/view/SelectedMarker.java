package app.map.view;

import com.here.android.mpa.mapping.MapMarker;

/** The marker last pressed long on a map widget, until the touch is reset. */
final class SelectedMarker {
    private static MapMarker marker;

    private SelectedMarker() {
    }

    static MapMarker getMarker() {
        return marker;
    }

    static void setMarker(MapMarker pressed) {
        marker = pressed;
    }
}
