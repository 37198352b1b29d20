package app.map.view;

/** A raster tile source shown over the map. */
public abstract class MapOverlay {

    /** The address of one tile. */
    public abstract String getUrl(int x, int y, int zoom);
}
