/*
 * Plain data holder for a named segment between two stops, with coordinates.
 */
package pt.dravalor.transporlis2;

@SuppressWarnings("WeakerAccess")
public class Segment{
    public String OpName;
    public Stop Begin;
    public Stop End;
    public String Name;
    public float Distance;
    public Coordinate[][] CoordsList;
    public int n;
}
