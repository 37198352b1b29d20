// Stand-in for android-maps-utils' GeoJsonPolygonStyle: fill, outline colour and outline width of a polygon.
package com.google.maps.android.data.geojson;

public class GeoJsonPolygonStyle {
    int corFundo, corLinha = 0xff000000;
    float larguraLinha = 10;

    public void setFillColor(int fillColor) {
        corFundo = fillColor;
    }

    public void setStrokeColor(int strokeColor) {
        corLinha = strokeColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        larguraLinha = strokeWidth;
    }
}
