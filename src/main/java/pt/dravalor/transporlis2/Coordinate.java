/*
 * Serializable longitude/latitude pair; the constructor takes longitude first, then latitude.
 */
package pt.dravalor.transporlis2;

import java.io.Serializable;

public class Coordinate implements Serializable{
    double Lon;
    double Lat;

    public Coordinate(double Lon, double Lat){
        this.Lon = Lon;
        this.Lat = Lat;
    }
}
