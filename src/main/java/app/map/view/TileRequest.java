package app.map.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.URL;
import java.util.Date;

/** The load of one tile's bitmap: from its URL through the tile store, or local (no URL). */
class TileRequest implements TileObserver {
    private final URL url;
    private final String key;
    private final Bitmap.Config bitmapConfig;
    private final Bitmap.CompressFormat format;
    private TileLoadListener listener;
    private int x;
    private int y;
    private int zoom;
    private Tile hostTile;
    private Bitmap bitmap;
    private long expiration;

    TileRequest(URL url, String key, Bitmap.Config bitmapConfig, Bitmap.CompressFormat format) {
        this.url = url;
        this.key = key;
        this.bitmapConfig = bitmapConfig;
        this.format = format;
    }

    void setListener(TileLoadListener listener) {
        this.listener = listener;
    }

    void setX(int x) {
        this.x = x;
    }

    void setY(int y) {
        this.y = y;
    }

    void setZoom(int zoom) {
        this.zoom = zoom;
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

    boolean isLocal() {
        return url == null;
    }

    @Override
    public URL getUrl() {
        return url;
    }

    @Override
    public String getContentKey() {
        return Tile.lookupKey(key, format);
    }

    /** The bitmap it loaded; a local request's bitmap is its tile's. */
    Bitmap getBitmap() {
        if (bitmap == null && isLocal() && hostTile != null) {
            return hostTile.getBitmap();
        }
        return bitmap;
    }

    Tile getHostTile() {
        return hostTile;
    }

    void linkToTile(Tile tile) {
        hostTile = tile;
    }

    /** Lets go of the bitmap; a tile that still holds this request drops it, so it may be requested again. */
    void release() {
        bitmap = null;
        if (hostTile != null && hostTile.getRequest() == this) {
            hostTile.setRequest(null);
        }
    }

    @Override
    public boolean setContent(byte[] data, long expiration) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = bitmapConfig;
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        this.expiration = expiration;
        return bitmap != null;
    }

    @Override
    public void onLoadStart() {
        if (listener != null) {
            listener.loadStart(this);
        }
    }

    @Override
    public void onLoadComplete() {
        if (listener != null) {
            listener.loadComplete(this);
        }
        // A tile that moved on is no longer linked.
        if (hostTile != null && expiration > 0) {
            hostTile.setExpiry(new Date(expiration));
        }
    }

    @Override
    public void onLoadFailed() {
        if (listener != null) {
            listener.loadFailed(this);
        }
    }

    @Override
    public void onLoadTimeout() {
        if (listener != null) {
            listener.loadTimeout(this);
        }
    }
}
