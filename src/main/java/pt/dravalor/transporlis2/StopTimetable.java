/*
 * Holds one stop's timetable: the stop's identity and location, its operator, and the StopTime
 * lines that depart from it.
 */
package pt.dravalor.transporlis2;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class StopTimetable {
    public String Id;
    public String Name;
    public int OpId;
    public String OpName;
    public List<StopTime> StopTimeLines;
    public String Locality;
    public String County;
    public double Lat;
    public double Lon;
    public String CodParOp;

    /**
     * Returns "Name (OpName)", just Name when OpName is null or empty, and "" when Name is null or
     * empty.
     */
    String getNomeParOp() {
        if(Name != null && !Name.equals(""))
        {
            if(OpName != null && !OpName.equals(""))
                return Name.concat(" (").concat(OpName).concat(")");
            else return Name;
        }
        else
            return "";
    }
}
