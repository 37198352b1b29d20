package app.map.view;

/** Where a new map widget is centred when there is no position fix; a longitude of 180 or more means none is set. */
public final class LocationDefaults {
    private static final LocationDefaults instance = new LocationDefaults();
    public double latitude = 0;
    public double longitude = 180;

    private LocationDefaults() {
    }

    public static LocationDefaults get() {
        return instance;
    }
}
