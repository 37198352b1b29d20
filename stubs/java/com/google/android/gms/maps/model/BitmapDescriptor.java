// Stand-in for the Google Maps SDK's BitmapDescriptor: names a marker image (a drawable resource or a default marker hue).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int recurso;
    final float matiz;

    BitmapDescriptor(int recurso, float matiz) {
        this.recurso = recurso;
        this.matiz = matiz;
    }
}
