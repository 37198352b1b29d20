package app.map.view;

/** Hands a tile's content, read from the content cache, to its layer as a local load. */
class CacheLoadCallback implements TileLoadCallback {
    private final TileLayer layer;
    private final String lookupKey;
    private final Tile tile;
    private boolean local;

    CacheLoadCallback(TileLayer layer, String lookupKey, Tile tile) {
        this.layer = layer;
        this.lookupKey = lookupKey;
        this.tile = tile;
    }

    @Override
    public boolean isLocal() {
        return local;
    }

    /** On the UI thread, with the bytes read or null; false when they gave no bitmap. */
    boolean onContent(byte[] data) {
        if (tile.getLoadTask() != this) {
            return true;
        }
        TileRequest request = new TileRequest(null, lookupKey, layer.source.getBitmapConfig(), tile.getFormat());
        if (data == null || !request.setContent(data, 0)) {
            tile.unsetLoadTask();
            return false;
        }
        local = true;
        request.linkToTile(tile);
        request.setX(tile.getX());
        request.setY(tile.getY());
        request.setZoom(tile.getZoom());
        layer.new TileEventHandler().loadComplete(request);
        return true;
    }
}
