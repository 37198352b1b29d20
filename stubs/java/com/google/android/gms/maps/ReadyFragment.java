// Part of the Google Maps SDK stand-in: what its two fragments share. A plain Fragment (usable by class name in a
// layout) with an empty view; it hands its stand-in to each callback on the main thread once attached.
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

abstract class ReadyFragment<C> extends Fragment {
    private final List<C> pendentes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        for (C callback : pendentes) agendar(callback);
        pendentes.clear();
    }

    void pedir(C callback) {
        if (getContext() != null) agendar(callback);
        else pendentes.add(callback);
    }

    private void agendar(final C callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                entregar(callback);
            }
        });
    }

    abstract void entregar(C callback);
}
