// Stand-in for the geometry of a GeoJSON feature (android-maps-utils' GeoJSON layer): its type and raw coordinates.
package com.google.maps.android.data.geojson;

import org.json.JSONArray;

public class GeoJsonGeometry {
    final String tipo;
    final JSONArray coordenadas;

    GeoJsonGeometry(String tipo, JSONArray coordenadas) {
        this.tipo = tipo;
        this.coordenadas = coordenadas;
    }

    public String getGeometryType() {
        return tipo;
    }
}
