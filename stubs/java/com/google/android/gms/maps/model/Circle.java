// Stand-in for the Google Maps SDK's Circle: a circle kept on the map stand-in.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions opcoes;

    public Circle(CircleOptions opcoes) {
        this.opcoes = opcoes;
    }

    public LatLng getCenter() {
        return opcoes.centro;
    }

    public double getRadius() {
        return opcoes.raio;
    }
}
