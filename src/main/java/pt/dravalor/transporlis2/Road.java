/*
 * Plain holder for a route's coordinate arrays, points, color, width, name and description; both
 * arrays start empty.
 */
package pt.dravalor.transporlis2;

public class Road {
    public double[][] mRoute = new double[0][];
    public Point[] mPoints = new Point[0];
    public int mColor, mWidth;
    public String mName, mDescription;
}
