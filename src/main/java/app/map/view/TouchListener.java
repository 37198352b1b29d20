package app.map.view;

import com.here.android.mpa.mapping.MapMarker;

/** Told by the touch controller of a marker pressed long and of the end of that touch. */
public interface TouchListener {
    void onMarkerPressed(MapMarker marker);

    void onTouchReleased();
}
