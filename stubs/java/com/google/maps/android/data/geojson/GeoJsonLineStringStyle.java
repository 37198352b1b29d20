// Stand-in for android-maps-utils' GeoJsonLineStringStyle: colour of the line drawn for a LineString.
package com.google.maps.android.data.geojson;

public class GeoJsonLineStringStyle {
    int cor = 0xff000000;

    public void setColor(int color) {
        cor = color;
    }
}
