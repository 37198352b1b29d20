// Stand-in for the Google Maps SDK's MarkerOptions: position, texts, icon and anchor of a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng posicao;
    String titulo, descricao;
    BitmapDescriptor icone;
    float ancoraX = 0.5f, ancoraY = 1f;

    public MarkerOptions position(LatLng position) {
        posicao = position;
        return this;
    }

    public MarkerOptions title(String title) {
        titulo = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        descricao = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        icone = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        ancoraX = u;
        ancoraY = v;
        return this;
    }
}
