// Stand-in for the Google Maps SDK's OnStreetViewPanoramaReadyCallback: told when a Street View panorama can be used.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
