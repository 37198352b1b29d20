/*
 * Plain data holder for a transport line: ids, type, zone, operator, name, distance and segments.
 */
package pt.dravalor.transporlis2;

import java.util.List;

public class TimetableLine {
    public int Id;
    public int Type;
    public String Zone;
    public String ZoneId;
    public String OpName;
    public String Name;
    public float Distance;
    public List<Segment> Segments;
}
