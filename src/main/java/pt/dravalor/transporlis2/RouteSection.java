/*
 * Holds one leg of a journey: start and end times as "HH:mm" strings, travel and waiting times,
 * distance, price, operator and route text, and the leg's coordinates. Its getters turn these raw
 * fields into display text and numbers. Times become labels or milliseconds counted from midnight.
 * The last character of the operator id becomes a mode code, and the route text is split into a
 * route number and a name. Routes and the display code read each leg through these getters.
 */
package pt.dravalor.transporlis2;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"WeakerAccess"})
public class RouteSection implements Serializable
{
    String BeginDateTime_str;
    private String EndDateTime_str;
    private String TravelMode;
    private String TravelModeImg;
    private float Distance;
    private float Price;
    private String WaitingTime;
    private String TravelTime;
    String Description;
    String OperatorId;
    private String OperatorName;
    private String OperatorRoute;
    private String BeginShortDescription;
    private String EndShortDescription;
    private String TempoReal;

    // Array of polylines in which each inner array is a run of points, so the leg's first point is
    // [0][0] and its last point is the final entry of the final inner array.
    Coordinate[][] CoordsList;

    public RouteSection(String beginDateTime, String endDateTime, String travelMode, String travelModeImg,
                        float distance, float price, String waitingTime, String travelTime, String description,
                        String operatorId, String operatorName, String operatorRoute, String beginShortDescription,
                        String endShortDescription, Coordinate[][] coordsList, String tempoReal) {
        this.BeginDateTime_str = beginDateTime;
        this.EndDateTime_str = endDateTime;
        TravelMode = travelMode;
        TravelModeImg = travelModeImg;
        Distance = distance;
        Price = price;
        WaitingTime = waitingTime;
        TravelTime = travelTime;
        Description = description;
        OperatorId = operatorId;
        OperatorName = operatorName;
        OperatorRoute = operatorRoute;
        BeginShortDescription = beginShortDescription;
        EndShortDescription = endShortDescription;
        CoordsList = coordsList;
        TempoReal = tempoReal;
    }

    /**
     * Returns the first point of the section as GMaps LatLng object.
     */
    LatLng getStartPoint()
    {
        // Only the outer array length is checked, so the first inner array must hold at least one
        // point; an empty outer array gives null.
        if(CoordsList.length > 0)
            return new LatLng(CoordsList[0][0].Lat, CoordsList[0][0].Lon);
        return null;
    }

    /**
     * Returns the last point of the section as GMaps LatLng object.
     */
    public LatLng getFinishPoint()
    {
        if(CoordsList.length > 0)
            return new LatLng(CoordsList[CoordsList.length - 1][CoordsList[CoordsList.length - 1].length -1].Lat,
                    CoordsList[CoordsList.length - 1][CoordsList[CoordsList.length - 1].length -1].Lon);
        return null;
    }

    String getOperatorRoute() {
        // A null route becomes "", so callers can split or test it without a null check.
        return OperatorRoute != null? OperatorRoute : "";
    }

    String getBeginShortDescription() {
        return BeginShortDescription != null? BeginShortDescription : "";
    }

    String getBeginShortestDescription() {
        // Strips the leading instruction in either language, so "Goto X" gives "X".
        return BeginShortDescription != null? BeginShortDescription.replace("Ir até ", "").replace("Goto ", "") : "";
    }

    String getEndShortDescription() {
        return EndShortDescription != null? EndShortDescription : "";
    }

    String getEndShortestDescription() {
        // Strips the leading exit instruction in either language, so "Exit on X" gives "X".
        return EndShortDescription != null? EndShortDescription.replace("Sair na ", "").replace("Exit on ", "") : "";
    }

    /**
     * Waiting time formatted as hours and minutes.
     */
    String getWaitingTime() {
        // Hours are shown only when they are not "00" or "0": "01:05" gives "01h :05min", "00:07"
        // gives "07min", and an empty value gives "0".
        if(!WaitingTime.equals(""))
        {
            String[] strArray = WaitingTime.split(":");
            return ((!strArray[0].equals("00") && !strArray[0].equals("0"))?strArray[0] + "h :":"") + strArray[1] + "min";
        }
        return "0";
    }

    /**
     * Travel time in minutes.
     */
    String getTravelTimeInMin() {
        String min = "0";
        if(!TravelTime.equals(""))
        {
            String[] strArray = TravelTime.split(":");
            // A non-zero hour gives 1*60 + 20 = "80" for "01:20:00", and a parse error in that
            // branch leaves "0"; otherwise "00:15:00" gives "15".
            if(!strArray[0].equals("00") && !strArray[0].equals("0")) {
                try {
                    min = String.valueOf(Integer.parseInt(strArray[0]) * 60 + Integer.parseInt(strArray[1]));
                } catch (Exception ignored) {}
            }
            else
                min = String.valueOf(Integer.parseInt(strArray[1]));
        }
        return min;
    }

    String getTravelTime() {
        return TravelTime;
    }

    String getDescription() {
        return Description;
    }

    String getOperatorId() {
        return OperatorId;
    }

    String getOperatorName() {
        return OperatorName;
    }

    public String getModo() {
        // The mode code is the last character of OperatorId, so "41" gives "1"; OperatorId must be
        // non-null and non-empty.
        return OperatorId.substring(OperatorId.length()-1);
    }

    String getCarrNum() {
        // The route number is the text before the first space, so "28E - Centro" gives "28E".
        if(getModo().equals("1") && getOperatorRoute() != null) {
            return getOperatorRoute().split(" ")[0];
        }
        return "";
    }

    String getShortOperatorRoute() {
        if(getModo().equals("1") && OperatorRoute != null) {
            String carrNum = OperatorRoute.split(" ")[0];
            // Skips the number plus three characters, which expects a " - " separator: "28E -
            // Centro" gives substring(6), which is "Centro".
            return OperatorRoute.substring(carrNum.length() + 3);
        }
        return "";
    }

    boolean isElectrico() {
        // True only when OperatorId is exactly "1" and the route number ends in E in either case,
        // for example "28e - X".
        return getModo().equals("1") && OperatorId != null && OperatorId.equals("1") &&
                getOperatorRoute() != null && getOperatorRoute().split(" ")[0].toUpperCase().endsWith("E");
    }

    public String getDistance() {
        return Float.toString(Distance);
    }

    String getDistanceM() {
        // Whole values lose their ".0", so 25.0 gives "25m".
        return (Distance + "m").replace(".0","");
    }

    String getPrice() {
        return Price + "€";
    }

    String getTravelMode() {
        return TravelMode;
    }

    public String getTravelModeImg() {
        return TravelModeImg;
    }

    String getBeginDateTime() {
        // An empty start time stays empty instead of becoming a lone "h".
        return !BeginDateTime_str.equals("")?BeginDateTime_str + "h" : "";
    }

    boolean isNearStop() {
        // Under 30 in the same units that getDistanceM labels as metres.
        return Distance < 30;
    }

    public String getEndDateTime() {
        return EndDateTime_str + "h";
    }

    public String getStartEndDateTime() {
        return BeginDateTime_str + " - " + EndDateTime_str;
    }
    // The first two fields are read as hours and minutes from midnight, with no date: "08:30"
    // gives 8*3,600,000 + 30*60,000 = 30,600,000 ms, and an empty value gives 0.
    long getWaitingTimeInMillis()
    {
        long milliseconds = 0;
        if(!WaitingTime.equals(""))
        {
            String[] strArray = WaitingTime.split(":");
              milliseconds = TimeUnit.HOURS.toMillis(Integer.parseInt(strArray[0])) +
                    TimeUnit.MINUTES.toMillis(Integer.parseInt(strArray[1]));
        }
        return milliseconds;
    }

    // Same hours-and-minutes parse as the waiting time, applied to the start time.
    long getStartTimeInMillis()
    {
        long milliseconds = 0;
        if(!BeginDateTime_str.equals(""))
        {
            String[] strArray = BeginDateTime_str.split(":");
            milliseconds = TimeUnit.HOURS.toMillis(Integer.parseInt(strArray[0])) +
                    TimeUnit.MINUTES.toMillis(Integer.parseInt(strArray[1]));
        }
        return milliseconds;
    }

    // Same hours-and-minutes parse, applied to the end time.
    long getEndTimeInMillis()
    {
        long milliseconds = 0;
        if(!EndDateTime_str.equals(""))
        {
            String[] strArray = EndDateTime_str.split(":");
            milliseconds = TimeUnit.HOURS.toMillis(Integer.parseInt(strArray[0])) +
                    TimeUnit.MINUTES.toMillis(Integer.parseInt(strArray[1]));
        }
        return milliseconds;
    }

    // TravelTime must have three parts, hh:mm:ss; "00:12:30" gives 720,000 + 30,000 = 750,000 ms.
    long getTravelTimeInMillis()
    {
        long milliseconds = 0;
        if(!TravelTime.equals(""))
        {
            String[] strArray = TravelTime.split(":");
            milliseconds = TimeUnit.HOURS.toMillis(Integer.parseInt(strArray[0])) +
                    TimeUnit.MINUTES.toMillis(Integer.parseInt(strArray[1])) +
                    TimeUnit.SECONDS.toMillis(Integer.parseInt(strArray[2]));
        }
        return milliseconds;
    }

    String getTravelTimeMin() {
        String time = "";
        if(!TravelTime.equals(""))
        {
            String[] strArray = TravelTime.split(":");
            int hours = Integer.parseInt(strArray[0]);
            int minutes = Integer.parseInt(strArray[1]);
            // Under one hour only minutes are shown, so "00:25:00" gives "25 min"; otherwise
            // "01:10:00" gives "01:10h".
            if(hours < 1)
                time = minutes + " min";
            else
                time = strArray[0] + ":" + strArray[1] + "h";
        }
        return time;
    }

    boolean isRealTime()
    {
        // Only the exact string "1" counts as real time, and null gives false.
        if(TempoReal == null)
            return false;
        return TempoReal.equals("1");
    }

    String getUndergroundColorLine()
    {
        String routeName = getOperatorRoute();
        // A colour is picked only for OperatorId "2", using case-sensitive colour words tested in
        // the order Verde, Vermelha, Azul, Amarela; anything else gives "".
        if(OperatorId != null && OperatorId.equals("2")) {
            if (routeName.contains("Verde"))
                return "green";
            else if (routeName.contains("Vermelha"))
                return "red";
            else if (routeName.contains("Azul"))
                return "blue";
            else if (routeName.contains("Amarela"))
                return "yellow";
        }
        return "";
    }
}
