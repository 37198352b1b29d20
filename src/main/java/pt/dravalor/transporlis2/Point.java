/*
 * Plain holder for a map point's description, icon URL, name and latitude/longitude.
 */
package pt.dravalor.transporlis2;

public class Point {

    String mDescription, mIconUrl, mName;
    double mLatitude, mLongitude;

}
