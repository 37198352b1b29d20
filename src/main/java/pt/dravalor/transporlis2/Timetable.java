/*
 * Holds one timetable entry: its line plus previous and next departure strings.
 */
package pt.dravalor.transporlis2;

public class Timetable {
    public TimetableLine Line;
    public String PrevDep;
    public String NextDep;
    public String NPDepCodPar;
}
