package pt.dravalor.transporlis2;

import java.util.List;

/**
 * Holds the travel mode codes and the travel time shown in the alternative modes list.
 */
public class RoutesAltModes {
        /**
         * Both fields stay null when no section matched a known mode.
         */
        public List<String> TravelMode;
        public String TravelTime;
}
