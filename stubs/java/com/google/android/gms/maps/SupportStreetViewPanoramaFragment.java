// Stand-in for the Google Maps SDK's SupportStreetViewPanoramaFragment: it hands its panorama stand-in to each
// callback on the main thread once attached (see ReadyFragment).
package com.google.android.gms.maps;

public class SupportStreetViewPanoramaFragment extends ReadyFragment<OnStreetViewPanoramaReadyCallback> {
    private final StreetViewPanorama panorama = new StreetViewPanorama();

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        pedir(callback);
    }

    @Override
    void entregar(OnStreetViewPanoramaReadyCallback callback) {
        callback.onStreetViewPanoramaReady(panorama);
    }
}
