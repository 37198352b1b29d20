package app.map.view;

import android.graphics.Bitmap;

/** A raster tile source shown over the map. */
public abstract class MapOverlay {

    /** The address of one tile. */
    public abstract String getUrl(int x, int y, int zoom);

    String buildUrl(int x, int y, int zoom) {
        return getUrl(x, y, zoom);
    }

    /** A bitmap the source already holds for a tile, or null to fetch the tile from its URL. */
    public Bitmap loadBitmap(int x, int y, int zoom) {
        return null;
    }

    /** -1: the base map, cached by map scheme; 0: a source cached by its suffix; any other mode is not loaded. */
    public int getMode() {
        return 0;
    }

    public String getSuffix() {
        return getClass().getSimpleName();
    }

    public boolean covers(int zoom) {
        return true;
    }

    /** The pixel layout its tiles are decoded to. */
    public Bitmap.Config getBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    /** The tile size in pixels. */
    public int getScale() {
        return 256;
    }
}
