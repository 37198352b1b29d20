// Stand-in for the Google Maps SDK's PolylineOptions: points, colour, width and stroke pattern of a line to add.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> pontos = new ArrayList<>();
    int cor = 0xff000000;
    float largura = 10;
    List<PatternItem> padrao;

    public PolylineOptions add(LatLng point) {
        pontos.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        cor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        largura = width;
        return this;
    }

    public PolylineOptions pattern(List<PatternItem> pattern) {
        padrao = pattern;
        return this;
    }
}
