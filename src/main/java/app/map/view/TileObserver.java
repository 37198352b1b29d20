package app.map.view;

import java.net.URL;

/** A download queued on the tile store: where to fetch it, and what the store tells it. */
interface TileObserver {
    URL getUrl();

    /** The name its content takes in the content cache. */
    String getContentKey();

    /** Takes the downloaded bytes, on the store's thread; false when they are no image. */
    boolean setContent(byte[] data, long expiration);

    // On the UI thread:
    void onLoadStart();

    void onLoadComplete();

    void onLoadFailed();

    void onLoadTimeout();
}
