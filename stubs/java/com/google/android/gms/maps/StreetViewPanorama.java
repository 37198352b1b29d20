// Stand-in for the Google Maps SDK's StreetViewPanorama: shows nothing; keeps the position it is set to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class StreetViewPanorama {
    private LatLng posicao;

    StreetViewPanorama() {
    }

    public void setPosition(LatLng position) {
        posicao = position;
    }
}
