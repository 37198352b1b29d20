/*
 * Holds a stop's id, name, coordinate and time. GetDateTime and GetDateTimeAsString take the
 * milliseconds out of DateTime and return them as a Date or as a "dd-MM-yyyy HH:mm" string.
 */
package pt.dravalor.transporlis2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class Stop{
    public String Id;
    public String Name;
    private String DateTime;
    String DateTime_str;
    Coordinate Coord;

    /**
     * DateTime is in the form /Date(millis+zone)/; the time zone part is dropped.
     */
    Date GetDateTime(){
        if (DateTime != null && !DateTime.equals("")) {
            // The markers and any "+0000" offset are removed first, then any other "+offset" is
            // cut off: "/Date(123+0100)/" becomes "123+0100" and then "123"; a null or empty value
            // gives null.
            String timeStamp = DateTime.replace("/Date(", "").replace("+0000)/", "").replace(")/", "");
            long time;
            if(timeStamp.contains("+")) timeStamp = timeStamp.substring(0, timeStamp.indexOf("+"));
            time = Long.parseLong(timeStamp);
            return new Date(time);
        }
        return null;
    }

    /**
     * DateTime is in the form /Date(millis+zone)/; the time zone part is dropped.
     */
    String GetDateTimeAsString(){
        if (DateTime != null && !DateTime.equals("")) {
            String timeStamp = DateTime.replace("/Date(", "").replace("+0000)/", "").replace(")/", "");
            long time;
            if(timeStamp.contains("+")) timeStamp = timeStamp.substring(0, timeStamp.indexOf("+"));
            time = Long.parseLong(timeStamp);
            Date date = new Date(time);
            // SimpleDateFormat uses the device's default time zone, so the text depends on that
            // zone.
            return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.UK).format(date);
        }
        return null;
    }
}
