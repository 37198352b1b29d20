// Stand-in for the Google Maps SDK's CircleOptions: centre, radius (metres) and colours of a circle to add.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng centro;
    double raio;
    int corLinha, corFundo;

    public CircleOptions center(LatLng center) {
        centro = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        raio = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        corLinha = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        corFundo = color;
        return this;
    }
}
