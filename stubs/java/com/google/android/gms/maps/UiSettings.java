// Stand-in for the Google Maps SDK's UiSettings: which of the map's own controls are on.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoom, barra, minhaLocalizacao;

    public void setZoomControlsEnabled(boolean enabled) {
        zoom = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        barra = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        minhaLocalizacao = enabled;
    }
}
