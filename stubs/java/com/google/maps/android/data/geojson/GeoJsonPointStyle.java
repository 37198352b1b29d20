// Stand-in for android-maps-utils' GeoJsonPointStyle: icon and texts of the marker drawn for a point.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class GeoJsonPointStyle {
    BitmapDescriptor icone;
    String titulo, descricao;

    public void setIcon(BitmapDescriptor icon) {
        icone = icon;
    }

    public void setTitle(String title) {
        titulo = title;
    }

    public void setSnippet(String snippet) {
        descricao = snippet;
    }
}
