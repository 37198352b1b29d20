// Stand-in for android-maps-utils' GeoJsonLineString: a LineString geometry with its points.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;

import java.util.List;

public class GeoJsonLineString extends GeoJsonGeometry {
    GeoJsonLineString(JSONArray coordenadas) {
        super("LineString", coordenadas);
    }

    public List<LatLng> getCoordinates() {
        return GeoJsonLayer.pontos(coordenadas);
    }
}
