// Stand-in for the Google Maps SDK's SupportStreetViewPanoramaFragment: a plain Fragment (usable by class name in a
// layout) with an empty view; it hands its panorama stand-in to each callback on the main thread once attached.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportStreetViewPanoramaFragment extends Fragment {
    private final StreetViewPanorama panorama = new StreetViewPanorama();
    private final List<OnStreetViewPanoramaReadyCallback> pendentes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        for (OnStreetViewPanoramaReadyCallback callback : pendentes) entregar(callback);
        pendentes.clear();
    }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        if (getContext() != null) entregar(callback);
        else pendentes.add(callback);
    }

    private void entregar(final OnStreetViewPanoramaReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onStreetViewPanoramaReady(panorama);
            }
        });
    }
}
