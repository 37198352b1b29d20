package app.map.view;

/** A tile's load from the content cache while it runs. */
interface TileLoadCallback {
    /** True once the content came from the cache on this device. */
    boolean isLocal();
}
