// Stand-in for the Google Maps SDK's UiSettings: the map's own controls, which the stand-in does not draw, so the
// switches are taken and ignored.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
