package app.map.view;

import android.graphics.Bitmap;

import com.here.android.mpa.common.GeoBoundingBox;

import java.util.Date;
import java.util.Locale;

/** One raster tile of a tile layer: its place, its bitmap and the request or cache fetch that loads it. */
class Tile {
    private final int x;
    private final int y;
    private final int zoom;
    private final String cacheKey;
    private TileRequest request;
    private TileLoadCallback loadTask;
    private Bitmap bitmap;
    private Bitmap placeholder;
    private boolean pinned;
    private boolean dirty;
    private boolean visible = true;
    // -1 lets pruning drop the tile
    private int level;
    private Date expiry;
    private GeoBoundingBox bounds;

    Tile(int x, int y, int zoom, String cacheKey) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.cacheKey = cacheKey;
    }

    /** Zoom in the top 6 bits, then 29 bits each of x and y. */
    static long computeKey(int x, int y, int zoom) {
        return ((long) zoom << 58) | ((x & 0x1FFFFFFFL) << 29) | (y & 0x1FFFFFFFL);
    }

    /** The content cache's name for a tile's image, e.g. "normal.day-12-1937-1585.png". */
    static String lookupKey(String name, Bitmap.CompressFormat format) {
        return name + "." + format.name().toLowerCase(Locale.ROOT);
    }

    Long getKey() {
        return computeKey(x, y, zoom);
    }

    int getX() {
        return x;
    }

    int getY() {
        return y;
    }

    int getZoom() {
        return zoom;
    }

    boolean matches(int x, int y, int zoom) {
        return this.x == x && this.y == y && this.zoom == zoom;
    }

    String getName() {
        return cacheKey + "-" + zoom + "-" + x + "-" + y;
    }

    String getLookupKey() {
        return lookupKey(getName(), getFormat());
    }

    Bitmap.CompressFormat getFormat() {
        return Bitmap.CompressFormat.PNG;
    }

    void setRequest(TileRequest request) {
        this.request = request;
        if (request != null) {
            request.linkToTile(this);
        }
    }

    TileRequest getRequest() {
        return request;
    }

    TileLoadCallback getLoadTask() {
        return loadTask;
    }

    void setLoadTask(TileLoadCallback loadTask) {
        this.loadTask = loadTask;
    }

    void unsetLoadTask() {
        loadTask = null;
    }

    void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    void setPlaceholder(Bitmap placeholder) {
        this.placeholder = placeholder;
    }

    /** Lets go of the placeholder, and of the bitmap unless the tile is pinned in the tile cache. */
    void release() {
        placeholder = null;
        if (!pinned) {
            bitmap = null;
        }
    }

    /** Drops the loads in flight: a late answer no longer reaches this tile. */
    void cancel() {
        if (request != null) {
            request.linkToTile(null);
            request = null;
        }
        loadTask = null;
    }

    /** Keeps only the bitmap. */
    void pack() {
        placeholder = null;
    }

    void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    boolean isDirty() {
        return dirty;
    }

    void setLevel(int level) {
        this.level = level;
    }

    int getLevel() {
        return level;
    }

    boolean isComplete() {
        return bitmap != null;
    }

    void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    Date getExpiry() {
        return expiry;
    }

    GeoBoundingBox getBounds() {
        return bounds;
    }

    void setBounds(GeoBoundingBox bounds) {
        this.bounds = bounds;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }
}
