package pt.dravalor.transporlis2;

import java.util.ArrayList;

/**
 * A group of places under one name (a municipality or an operator).
 */
public class HeaderInfo {

    private String name;
    private ArrayList<GeoPlaces> geoPlacesList = new ArrayList<GeoPlaces>();

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList<GeoPlaces> getGeoPlacesList() {
        return geoPlacesList;
    }

    public void setGeoPlacesList(ArrayList<GeoPlaces> geoPlacesList) {
        this.geoPlacesList = geoPlacesList;
    }
}
