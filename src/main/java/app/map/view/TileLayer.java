/*
 * Tracks the map tiles of one overlay source and drives their loading. loadTile puts a Tile into
 * activeTiles and also pins the same object into tileCache, so most tiles are in both maps and a
 * change made through one map is seen through the other. Loading goes from requestTile either to
 * an async fetch from the shared content cache or to loadTileContent, which takes a bitmap from
 * the source or queues a URL request with the shared tile store. Finished requests come back
 * through TileEventHandler into applyBitmap, which notifies the listener. setZoomLevel and
 * pruneTiles trim the two maps, and the static lastUpdateMillis is shared by all layers as a
 * throttle clock.
 */
package app.map.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LongSparseArray;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 * Keeps the active and cached tiles of one tile source and loads their content.
 */
class TileLayer{
    /**
     * Keyed by Tile.getKey. Holds pinned tiles that pruneTiles may drop based on zoom distance and
     * viewport.
     */
    private final HashMap<Long, Tile> tileCache;
    /**
     * Starts at 64 and is replaced by updateTileBudget.
     */
    private int tileBudget = 8 * 8;
    /**
     * Keyed by Tile.computeKey(x, y, zoom). loadTile, findTile, ReloadTask and setZoomLevel lock
     * on this map.
     */
    public final HashMap<Long, Tile> activeTiles;

    private Context context;
    private String language = "";

    MapOverlay source;

    int zoom;
    TileListener listener = null;
    private boolean prefetchEnabled = false;

    final TileContentCache fetcher;

    final TileStoreProvider dataManager;

    /**
     * Static, so a reload or zoom change in any layer resets the one-second throttle that
     * setZoomLevel applies in every layer.
     */
    static long lastUpdateMillis = System.currentTimeMillis();

    /**
     * Callback for monitoring tile state.
     */
    interface TileListener{
        void onTileUpdated(Tile tile);

        void onStateChanged(boolean partial);

        void onRefresh();
    }

    /**
     * Passed to fetcher.fetch as the task to run for a cached-content load.
     */
    private Runnable reloadTask = new ReloadTask();

    public TileLayer(Context context, MapOverlay source,
                     TileListener listener){
        // The listener is called without null checks throughout, so it must be non-null.
        this.listener = listener;

        this.context = context;
        fetcher = TileContentCache.getInstance(context.getApplicationContext());
        this.source = source;
        this.tileCache = new HashMap<Long, Tile>();
        this.activeTiles = new HashMap<Long, Tile>();
        this.dataManager = TileStoreProvider.getInstance(context);
    }


    /**
     * Tiles are collected under the lock and removed afterwards, because removing from the map
     * while the for-each loop runs over it would throw ConcurrentModificationException.
     * onStateChanged fires once for each tile, not once in total.
     */
    private void releaseCachedTiles(){
        List<Tile> removals = new ArrayList<Tile>();
        synchronized (tileCache){
            for (Tile tile : tileCache.values()){
                listener.onTileUpdated(tile);
                tile.release();
                tile.setPinned(false);
                removals.add(tile);
                listener.onStateChanged(true);
            }
        }
        for (Tile tile : removals){
            tileCache.values().remove(tile);
        }
        removals.clear();
    }


    /**
     * A level of -1 lets pruneTiles drop the tile from the cache when it is at another zoom and
     * has no request.
     */
    public void resetActiveTiles(){

        if (activeTiles != null && !activeTiles.isEmpty()){
            for (Entry<Long, Tile> e : activeTiles.entrySet()){
                e.getValue().setLevel(-1);
            }
        }
    }

    public HashMap<Long, Tile> getCachedTiles(){
        return tileCache;
    }

    public MapOverlay getSource(){
        return source;
    }

    /**
     * The cache is released first, then each active tile is cancelled, reported and released
     * before the map is emptied. The final onStateChanged fires even when both maps were empty.
     */
    public void clearAll(){
        releaseCachedTiles();

        if (activeTiles != null){
            synchronized (activeTiles){
                for (Entry<Long, Tile> e : activeTiles.entrySet()){
                    Tile tile = e.getValue();
                    tile.cancel();
                    listener.onTileUpdated(tile);
                    tile.release();
                }
            }
            activeTiles.clear();
        }

        listener.onStateChanged(true);
    }




    private class ReloadTask implements Runnable{
        /**
         * Refreshes the time so that setZoomLevel calls in the next second do not trim tiles.
         */
        public void run(){
            lastUpdateMillis = System.currentTimeMillis();
            synchronized (activeTiles){
                for (Entry<Long, Tile> e : activeTiles.entrySet()){
                    Tile tile = e.getValue();

                    // Active tiles are usually the same objects as cached ones, so the dirty flag
                    // set here is what the cache loop below looks for.
                    tile.setDirty(true);

                    if (tile.getBitmap() == null){
                        requestTile(tile);
                    }
                    tile.release();
                }
            }

            listener.onRefresh();

            // Dirty cached tiles are packed and given level -1, so pruneTiles can later drop them
            // at other zoom levels; the dirty flag is then cleared so the next reload does not
            // repeat the work.
            synchronized (tileCache){
                for (Entry<Long, Tile> e : tileCache.entrySet()){
                    Tile tile = e.getValue();
                    if (tile.isDirty()){
                        tile.pack();
                        tile.setLevel(-1);
                        tile.setDirty(false);
                    }
                }
            }
        }
    }


    /**
     * Builds a key by joining strings: the language, then the map scheme for mode -1 or the source
     * suffix for mode 0, then the primary language unless it is "eng", then the secondary language
     * unless it is "def" (both checks ignore case). For example, language "de", mode 0, suffix
     * "s", primary "eng" and secondary "fra" give "desfra". Other modes add nothing for the
     * source.
     */
    private String buildCacheKey(String language){
        MapSettings settings = MapSettings.getInstance();
        String key = language;
        if (source.getMode() == -1){
            key += settings.getSetting("MAP-SCHEME");

        } else if (source.getMode() == 0){
            key += source.getSuffix();
        }

        String primaryLang = settings.getSetting("PRIMARY-LANGUAGE");
        if (!"eng".equalsIgnoreCase(primaryLang)){
            key += primaryLang;
        }

        String secondaryLang = settings.getSetting("SECONDARY-LANGUAGE");
        if (!"def".equalsIgnoreCase(secondaryLang)){
            key += secondaryLang;
        }

        return key;

    }


    /**
     * Loads a tile's bitmap from the source, or requests it from the URL the source builds.
     */
    final void loadTileContent(Tile tile){
        TileRequest request;
        final int x = tile.getX();
        final int y = tile.getY();
        final int zoom = tile.getZoom();
        // A zoom level has 2^zoom tiles per axis, so valid indexes run from 0 to size − 1. At zoom
        // 3, x = 8 is outside the range and nothing is loaded.
        int size = 1 << zoom;

        if (x < 0 || x > (size - 1) || y < 0 || y > (size - 1))
            return;

        // When the source can supply a bitmap directly, a request with no URL is built and the
        // bitmap is applied at once, without going through the tile store.
        Bitmap raw = source.loadBitmap(x, y, zoom);
        if (raw != null){
            String key = tile.getName();
            request = new TileRequest(null, key, source.getBitmapConfig(), tile.getFormat());
            request.setListener(loadCallback);
            tile.setRequest(request);
            tile.setBitmap(raw);
            request.setX(x);
            request.setY(y);
            request.setZoom(zoom);
            applyBitmap(request, tile);

        } else{
            String urlstr = source.buildUrl(x, y, zoom);
            try{
                if (Logger.getLogLevel() == Logger.LogLevel.FILE)
                    Logger.debug("GLBitMapTileLayer", "URL generated was: " + urlstr);

                String key = tile.getName();
                // If building the URL throws, the exception is logged before setRequest runs, so
                // the tile keeps no request and the next loadTile prepares it again.
                request = new TileRequest(new URL(urlstr.toString()), key, source.getBitmapConfig(), tile.getFormat());
                request.setListener(loadCallback);
                tile.setRequest(request);
                request.setX(tile.getX());
                request.setY(tile.getY());
                request.setZoom(tile.getZoom());

                // Only non-local requests that have a URL reach the shared store. Their result
                // arrives later through loadCallback.
                if (!request.isLocal() && request.getUrl() != null){
                    dataManager.addRequest(request);
                }

            } catch (Exception e){
                Logger.error("BitmapTileLayer", "Error in loadContentForFile", e);
            }
        }

    }


    /**
     * Requests the specified tile from the fetcher's cache or loads its content.
     */
    protected void requestTile(Tile tile){
        // If there is a task assigned to the tile, it is already in process.
        if (tile.getLoadTask() != null){

            return;
        }

        // A tile that already has a bitmap needs no load, so only tiles that are not loading and
        // have no bitmap get past these two checks.
        if (tile.getBitmap() != null){
            return;
        }

        // If the tile's expiry is valid, then it should not be refreshed.
        Date expiry = tile.getExpiry();
        if (expiry != null && System.currentTimeMillis() < expiry.getTime()){
            return;
        }

        // Fetch it from the fetcher if it has the content, else load it directly.
        if (fetcher != null && fetcher.isReady()){
            String name = tile.getLookupKey();
            if (fetcher.hasContent(name)){
                tile.setLoadTask(fetcher.fetch(tile, reloadTask,
                        new CacheLoadCallback(this, name, tile)));
                return;
            }
        }
        loadTileContent(tile);

    }

    /**
     * Pins the tile and notifies only when its key is new, so caching the same tile twice sends no
     * second event.
     */
    private void cacheTile(Tile tile){
        tile.setPinned(true);

        Long key = tile.getKey();
        if (!tileCache.containsKey(key)){
            tileCache.put(key, tile);
            listener.onStateChanged(true);
        }
    }


    /**
     * Runs under the activeTiles lock. A known tile that already has a request is only marked
     * dirty and cached again; a new tile gets a key from the current language and settings and is
     * then prepared.
     */
    public void loadTile(int x, int y, int zoom){
        synchronized (this.activeTiles){
            if (shouldLoad(x, y, zoom)){
                Tile tile = findTile(x, y, zoom);
                if (tile != null){
                    if (tile.getRequest() == null){
                        prepareTile(tile, x, y, zoom);

                    } else{
                        tile.setDirty(true);
                        if (prefetchEnabled){
                            requestTile(tile);
                        }
                        cacheTile(tile);
                    }
                } else{
                    String cacheKey = buildCacheKey(language);
                    tile = new Tile(x, y, zoom, cacheKey);
                    activeTiles.put(tile.getKey(), tile);
                    prepareTile(tile, x, y, zoom);
                }
            }
        }
    }

    /**
     * Looks up by the computed key only and never creates a tile; null means the tile is not
     * active.
     */
    final Tile findTile(int x, int y, int zoom){
        synchronized (this.activeTiles){
            long key = Tile.computeKey(x, y, zoom);

            return activeTiles.get(key);
        }
    }

    private void prepareTile(Tile tile, int x, int y, int zoom){
        // Bounds are computed once per tile and kept afterwards.
        if (tile.getBounds() == null){
            tile.setBounds(CoordinateUtils.computeBounds(x, y, zoom, tile.getBounds()));
        }
        if (tile.getRequest() == null){
            requestTile(tile);
        }
        // cache in memory
        cacheTile(tile);

    }

    /**
     * Mode -1 always loads, mode 0 loads only for zoom levels the source covers, and any other
     * mode never loads. x and y are not used.
     */
    private boolean shouldLoad(int x, int y, int zoom){
        return source.getMode() == -1 ||
                (source.getMode() == 0 && source.covers(zoom));
    }

    /**
     * Sets the visibility of the active tiles.
     */
    public void setTileVisibility(boolean visible){
        for (Entry<Long, Tile> e : activeTiles.entrySet()){
            e.getValue().setVisible(visible);
        }
    }


    private TileLoadListener loadCallback = new TileEventHandler();

    class TileEventHandler implements TileLoadListener{


        /**
         * The request is checked against the tile's coordinates because the host tile may no
         * longer be at the requested x, y and zoom. In that case the bitmap is dropped, the tile
         * is marked dirty and the request is unlinked.
         */
        @Override
        public void loadComplete(TileRequest request){
            Tile tile = request.getHostTile();
            if (tile == null)
                return;

            if (tile.matches(request.getX(), request.getY(), request.getZoom())){
                applyBitmap(request, tile);
            } else{
                // requested tile is no longer on screen.
                tile.setDirty(true);
                request.release();

                request.linkToTile(null);
            }

            // A local load task is cleared once a bitmap is in place, so requestTile is not
            // blocked by its load-task check.
            TileLoadCallback cached = tile.getLoadTask();
            if (tile.getBitmap() != null && cached != null && cached.isLocal()){
                tile.unsetLoadTask();
            }
        }

        @Override
        public void loadFailed(TileRequest request){
            Tile tile = request.getHostTile();
            if (tile == null)
                return;
            tile.setDirty(true);
            request.release();
        }

        @Override
        public void loadStart(TileRequest request){
        }

        @Override
        public void loadTimeout(TileRequest request){
        }
    }


    /**
     * Clears the active tiles and the tile cache.
     */
    public void clearTiles(){
        if (activeTiles != null){
            synchronized (activeTiles){
                for (Entry<Long, Tile> e : activeTiles.entrySet()){
                    Tile tile = e.getValue();
                    tile.cancel();
                    listener.onTileUpdated(tile);
                    tile.release();
                }
            }
            activeTiles.clear();
        }

        if (tileCache != null){
            if (!tileCache.isEmpty()){
                listener.onStateChanged(true);
            }
            synchronized (tileCache){
                for (Entry<Long, Tile> e : tileCache.entrySet()){
                    Tile tile = e.getValue();
                    listener.onTileUpdated(tile);
                    tile.release();
                }
            }
            tileCache.clear();
        }
    }

    /**
     * Counts the tiles needed to cover the view and keeps three times that number. For example,
     * 1080 × 1920 with a tile scale of 256 gives ceil(4.22) = 5 by ceil(7.5) = 8, which is 40
     * tiles, so the budget is 120.
     */
    public void updateTileBudget(int width, int height){
        float tileSize = source.getScale();
        int hCount = (int) Math.ceil(width / tileSize);
        int vCount = (int) Math.ceil(height / tileSize);
        int tilesOnScreen = hCount * vCount;
        this.tileBudget = tilesOnScreen * 3;
    }

    public void setZoomLevel(int zoom){

        long now = System.currentTimeMillis();

        // Works only when more than one second has passed since the last update or the zoom has
        // changed. Two calls at the same zoom 500 ms apart do nothing on the second call.
        if (now - lastUpdateMillis > 1000 || zoom != this.zoom){

            lastUpdateMillis = now;

            this.zoom = zoom;
            synchronized (activeTiles){

                Iterator<Entry<Long, Tile>> iter = activeTiles.entrySet().iterator();
                while (iter.hasNext()){
                    Entry<Long, Tile> e = iter.next();
                    // Active tiles that are not in the cache are unpinned, reported, released and
                    // taken out of activeTiles; active tiles that are in the cache stay.
                    if (!tileCache.containsKey(e.getKey())){
                        Tile tile = e.getValue();
                        tile.setPinned(false);
                        Long key = tile.getKey();
                        if (tileCache.remove(key) != null){
                            listener.onStateChanged(true);
                        }

                        listener.onTileUpdated(tile);
                        tile.release();

                        iter.remove();
                    }
                }
            }

        }
    }


    /**
     * Drops cached tiles in three passes: first by zoom distance, then idle tiles at other zoom
     * levels, then tiles outside the padded viewport. With pruneParents set, it also drops parents
     * that are covered by four complete children. Tiles removed here are only taken out of the
     * map; they are not released and the listener is not told. The result is true when the cache
     * size changed.
     */
    boolean pruneTiles(int currentZoom, GeoBoundingBox bbox, boolean pruneParents){
        int maxAscend;
        int maxDescend;
        if (pruneParents){
            // pruneParents widens the kept zoom range from one level to six either way and
            // enables the parent check below.
            maxAscend = maxDescend = 6;
        } else{
            maxAscend = 1;
            maxDescend = 1;
        }

        // tile cache items at the time of execution
        int itemCount = tileCache.size();
        // compute bounding coordinates
        int scale = (int) Math.pow(2.0d, currentZoom);
        GeoCoordinate topLeft = bbox.getTopLeft();
        GeoCoordinate bottomRight = bbox.getBottomRight();
        int minX = (int) (scale * CoordinateUtils.toWorldX(topLeft));
        int minY = (int) (scale * CoordinateUtils.toWorldY(topLeft));
        int maxX = (int) (scale * CoordinateUtils.toWorldX(bottomRight));
        int maxY = (int) (scale * CoordinateUtils.toWorldY(bottomRight));

        LongSparseArray<Integer> counter = new LongSparseArray<Integer>();

        // Iterate over all tiles in the cache and retain only those that
        // lie within the padded bounds. Count the complete children of
        // each complete parent tile.
        for (Iterator<Entry<Long, Tile>> iterator = tileCache.entrySet().iterator(); iterator.hasNext(); ){

            final Entry<Long, Tile> entry = iterator.next();
            final Tile tile = entry.getValue();

            final int zoomDelta = Math.abs(tile.getZoom() - currentZoom);
            // Tiles at a lower zoom than the current one are limited by maxDescend, and all others
            // by maxAscend.
            boolean descendant = tile.getZoom() < currentZoom;
            if (descendant && zoomDelta > maxDescend
                    || !descendant && zoomDelta > maxAscend){
                // remove any tiles too far in zoom level
                iterator.remove();
                continue;
            }

            // if they have an active request pending then don't release them.
            if ((tile.getZoom() != currentZoom)
                    && (tile.getRequest() == null)
                    && (tile.getLevel() == -1)){
                iterator.remove();
                continue;
            }

            int x = tile.getX();
            int y = tile.getY();
            int zoom = tile.getZoom();

            // Padding doubles for each level of zoom distance: 3 tiles at the same zoom and 6 at
            // one level away.
            int paddingX = 3 << zoomDelta;
            int paddingY = 3 << zoomDelta;

            int dz = zoom - currentZoom; // zoom delta


            // Discard all tiles outside the padded bounds.
            if (x < shiftByZoom(minX - paddingX, dz)
                    || x > shiftByZoom(maxX + paddingX, dz)
                    || y < shiftByZoom(minY - paddingY, dz)
                    || y > shiftByZoom(maxY + paddingY, dz)){
                iterator.remove();
            } else{
                if (pruneParents && tile.isComplete()){
                    // The parent is the tile at one zoom lower that contains this one, found by
                    // halving x and y.
                    int key_x = (x >> 1);
                    int key_y = (y >> 1);
                    int key_z = zoom - 1;
                    long parentKey = Tile.computeKey(key_x, key_y, key_z);
                    Tile parent = tileCache.get(parentKey);
                    // A parent is counted only when it is cached and complete, so the count
                    // reaches 4 only when all four children are complete.
                    if (parent != null && parent.isComplete()){
                        Integer currentCount = counter.get(parentKey, Integer.valueOf(0));
                        counter.put(parentKey, currentCount + 1);
                    }
                }
            }
        }

        if (pruneParents){
            // Remove all parents that cover 4 children in cache.
            for (int i = 0; i < counter.size(); i++){
                int value = counter.valueAt(i);
                if (value >= 4){
                    long key = counter.keyAt(i);
                    Tile parent = tileCache.get(key);
                    // The parent may have been removed by an earlier pass after it was counted, so
                    // a null lookup is skipped.
                    if (null != parent){
                        // Parents at the current zoom and parents with level -1 are kept.
                        if ((parent.getLevel() != -1) && (parent.getZoom() != currentZoom)){
                            tileCache.remove(key);
                        }
                    }
                }
            }
        }

        return tileCache.size() != itemCount;
    }

    /**
     * The bitmap is used only when it exists and the request still matches the tile's coordinates;
     * in that case a placeholder is also set from the source's bitmap config. Otherwise, or if
     * anything throws, the request is released and the event is logged.
     */
    private void applyBitmap(TileRequest request, Tile tile){
        Bitmap bitmap = request.getBitmap();
        try{
            // use the bitmap only if the request covers the same area
            // and zoom as the tile
            if (bitmap != null && tile.matches(request.getX(), request.getY(), request.getZoom())){
                tile.setPlaceholder(TileBitmapHelper.create(source.getBitmapConfig()));
                tile.setBitmap(bitmap);
                listener.onStateChanged(true);
            } else{
                request.release();
                Logger.debug("GLTileSource", "Map Missing for x=" + tile.getX() + "y="
                        + tile.getY() + "z=" + tile.getZoom());

            }
        } catch (Exception e){
            request.release();
            Logger.warn("GLTileSource", "Map Parse error for x=" + tile.getX()
                    + "y=" + tile.getY() + "z=" + tile.getZoom(), e);


        }

    }

    /**
     * Only tiles created after this call use the new language in their key; tiles that already
     * exist keep their key.
     */
    public void setLanguage(String language){
        this.language = language;
    }

    /**
     * Shifts right for a negative offset and left for a positive one. For example, 5 with offset
     * -1 gives 2, and 5 with offset 2 gives 20. A right shift of a negative value rounds down, so
     * -2 >> 1 = -1.
     */
    private int shiftByZoom(int value, int offset){
        return offset < 0
                ? value >> -offset
                : value << offset;
    }

}
