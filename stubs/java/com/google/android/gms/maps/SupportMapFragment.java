// Stand-in for the Google Maps SDK's SupportMapFragment: it hands its GoogleMap stand-in to each getMapAsync
// callback on the main thread once attached (see ReadyFragment).
package com.google.android.gms.maps;

public class SupportMapFragment extends ReadyFragment<OnMapReadyCallback> {
    private final GoogleMap mapa = new GoogleMap(this);

    public void getMapAsync(OnMapReadyCallback callback) {
        pedir(callback);
    }

    @Override
    void entregar(OnMapReadyCallback callback) {
        callback.onMapReady(mapa);
    }
}
