/*
 * Holds one complete journey option: overall times, distance, price, CO2, stop-over and real-time
 * text, the ordered RouteSection legs and a bounding box. Getters format the totals for display
 * and summarise the legs. getModesUsed turns the earliest legs with a recognised mode into short
 * codes. getTitulo reads the second leg's boarding stop and start time.
 */
package pt.dravalor.transporlis2;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"WeakerAccess"})
public class Routes implements Serializable
{
    private String BeginDateTime_str;
    private String EndDateTime_str;
    private String TravelTime_str;
    private float Distance;
    private float Price;
    private float CO2;
    private String StopOvers;
    private String RealTime;
    // Legs in travel order; the array may be null, which getNumberOfRouteSections and getModesUsed
    // treat as no legs.
    RouteSection[] RouteSections;
    BoundingBox Extents;

    /**
     * @param extents Bounding box of the route
     */
    public Routes(String beginDateTime, String endDateTime, String travelTime, float distance,
                  float price, float co2, String stopOvers, String realTime, RouteSection[] routeSections,
                  BoundingBox extents) {
        this.BeginDateTime_str = beginDateTime;
        this.EndDateTime_str = endDateTime;
        this.TravelTime_str = travelTime;
        Distance = distance;
        Price = price;
        CO2 = co2;
        StopOvers = stopOvers;
        RealTime = realTime;
        RouteSections = routeSections;
        Extents = extents;
    }

    String getDistanceKm()
    {
        // Locale.ENGLISH keeps a dot as the decimal separator, so 2345 gives "2.35Km".
        return String.format(Locale.ENGLISH, "%.2f", Distance/1000) + "Km";
    }

    public String getDistance() {
        // The cast truncates, so 2345.9 gives "2345m".
        return (int) Distance + "m";
    }

    String getPrice() {
        return Price + "€";
    }

    String getCO2()
    {
        DecimalFormat df = new DecimalFormat("#.000");
        String str = df.format(CO2);
        // The pattern "#.000" prints no leading zero below 1, so dropping the first character
        // leaves thousandths: 0.5 gives ".500" and then "500g", while 1.25 gives "1.250Kg".
        if(CO2 < 1)
            str = str.substring(1) + "g";
        else
            str += "Kg";
        return str;
    }

    String getStopOvers() {
        return StopOvers;
    }

    private String getBeginDateTime() {
        return BeginDateTime_str + "h";
    }

    private String getEndDateTime() {
        return EndDateTime_str + "h";
    }

    String getShortTravelTime() {
        // "1h20min" gives "1:20 h"; without an "h", "25min" gives "25 min".
        if(TravelTime_str.contains("h"))
            return TravelTime_str.replace("h", ":").replace("min", " h");
        return TravelTime_str.replace("min", " min");
    }

    String getTravelTime() {
        return TravelTime_str;
    }

    private RouteSection[] getRouteSections() {
        return RouteSections;
    }

    String getStartEndDateTime() {
        return BeginDateTime_str + " - " + EndDateTime_str;
    }

    RoutesAltModes getModesUsed()
    {
        RoutesAltModes altModes = new RoutesAltModes();
        List<String> modes = new ArrayList<>();
        if(getRouteSections() != null && getRouteSections().length > 0)
            for(RouteSection rs : getRouteSections())
            {
                // The tram check runs first, so such legs get E instead of a code from their
                // travel mode text; legs that match no mode add nothing.
                if(rs.isElectrico()) modes.add("E");
                else if(rs.getTravelMode().contains("Bus")) modes.add("A");
                else if(rs.getTravelMode().contains("Train")) modes.add("C");
                else if(rs.getTravelMode().contains("Boat")) modes.add("B");
                else if(rs.getTravelMode().contains("Underground")
                        || rs.getTravelMode().contains("Metro")) modes.add("M");
                // At most two codes are kept, taken from the earliest matching legs.
                if(modes.size() == 2)
                    break;
            }
        // With no codes, both fields of the result stay null.
        if(modes.size() > 0) {
            altModes.TravelMode = modes;
            altModes.TravelTime = getShortTravelTime();
        }
        return altModes;
    }

    String getTitulo()
    {
        // Uses the second leg (index 1), strips its boarding instruction and appends "#" and the
        // leg's start time; fewer than two legs give "".
        return  getNumberOfRouteSections() > 1 ?
                getRouteSections()[1].getBeginShortDescription()
                        .replace("Ir até paragem ", "")
                        .replace("Ir até estação ", "")
                        .replace("Ir até terminal ", "")
                        .replace("Goto stop ", "")
                        .replace("Goto station ", "")
                        .replace("Goto terminal ", "") + "#"
                        + getRouteSections()[1].BeginDateTime_str
                : "";
    }

    String isRealTimeSol()
    {
        return RealTime;
    }

    int getNumberOfRouteSections()
    {
        if(RouteSections != null && RouteSections.length > 0)
            return RouteSections.length;
        return 0;
    }
}
