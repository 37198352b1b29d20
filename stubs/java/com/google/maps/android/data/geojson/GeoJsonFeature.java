// Stand-in for android-maps-utils' GeoJsonFeature: one feature's properties, geometry and styles.
package com.google.maps.android.data.geojson;

import java.util.Map;

/**
 * Style setters here only store the style, even null; the library rejects a null style and
 * restyles a feature already on the map.
 */
public class GeoJsonFeature {
    private final Map<String, String> propriedades;
    private final GeoJsonGeometry geometria;
    GeoJsonPointStyle estiloPonto = new GeoJsonPointStyle();
    GeoJsonLineStringStyle estiloLinha = new GeoJsonLineStringStyle();
    GeoJsonPolygonStyle estiloPoligono = new GeoJsonPolygonStyle();

    GeoJsonFeature(Map<String, String> propriedades, GeoJsonGeometry geometria) {
        this.propriedades = propriedades;
        this.geometria = geometria;
    }

    public boolean hasProperty(String property) {
        return propriedades.containsKey(property);
    }

    public String getProperty(String property) {
        return propriedades.get(property);
    }

    public GeoJsonGeometry getGeometry() {
        return geometria;
    }

    public void setPointStyle(GeoJsonPointStyle style) {
        estiloPonto = style;
    }

    public void setLineStringStyle(GeoJsonLineStringStyle style) {
        estiloLinha = style;
    }

    public void setPolygonStyle(GeoJsonPolygonStyle style) {
        estiloPoligono = style;
    }
}
