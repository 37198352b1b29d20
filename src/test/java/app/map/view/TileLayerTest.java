/*
 * Tests TileLayer loading base-map tiles of central Lisbon from a local HTTP server. layerOver()
 * creates a layer at a zoom and calls loadTile for every tile of a box, as a renderer would;
 * loaded() idles the main looper until every active tile is complete. The listener records tile,
 * state and refresh events, and the tests check them. The tests cover download and application of
 * tiles, requests relinked to another tile, pruning and zoom changes, tiles from the content
 * cache, and overlays that paint their own bitmaps.
 */
package app.map.view;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import stubserver.ApiServer;
import stubserver.Tiles;

import static org.junit.Assert.*;

/** Base-map tiles of central Lisbon from the stand-in tile host, as a renderer drives a tile layer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileLayerTest {
    /**
     * Top-left is the north-west corner and bottom-right the south-east.
     */
    static final GeoBoundingBox LISBOA = new GeoBoundingBox(new GeoCoordinate(38.76, -9.20), new GeoCoordinate(38.70, -9.10));
    private static HttpServer server;
    private Application app;
    private final List<String> events = new ArrayList<>();
    /**
     * Every callback appends a string, and tests compare those strings in order.
     */
    private final TileLayer.TileListener listener = new TileLayer.TileListener() {
        public void onTileUpdated(Tile tile) { events.add("updated " + tile.getName()); }
        public void onStateChanged(boolean partial) { events.add("state"); }
        public void onRefresh() { events.add("refresh"); }
    };

    @Before
    public void standIn() throws Exception {
        if (server == null) {
            server = ApiServer.start(0);
        }
        System.setProperty("app.map.view.host", "http://127.0.0.1:" + server.getAddress().getPort());
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        Waits.newSettings();
    }

    @After
    public void restore() {
        System.clearProperty("app.map.view.host");
        // The content cache is obtained per application through getInstance, so the test that
        // enables it would otherwise leave it enabled for the tests that follow.
        TileContentCache.getInstance(app).setEnabled(false);
    }

    /** The tiles of a box at a zoom as {minX, minY, maxX, maxY}. */
    static int[] range(GeoBoundingBox box, int zoom) {
        int n = 1 << zoom;
        return new int[] {(int) (n * CoordinateUtils.toWorldX(box.getTopLeft())), (int) (n * CoordinateUtils.toWorldY(box.getTopLeft())),
                (int) (n * CoordinateUtils.toWorldX(box.getBottomRight())), (int) (n * CoordinateUtils.toWorldY(box.getBottomRight()))};
    }

    private TileLayer layerOver(MapOverlay source, GeoBoundingBox box, int zoom) {
        TileLayer layer = new TileLayer(app, source, listener);
        layer.setZoomLevel(zoom);
        int[] r = range(box, zoom);
        // Both bounds are inclusive, so the box yields (maxX − minX + 1) × (maxY − minY + 1)
        // tiles.
        for (int x = r[0]; x <= r[2]; x++) {
            for (int y = r[1]; y <= r[3]; y++) {
                layer.loadTile(x, y, zoom);
            }
        }
        return layer;
    }

    private static void loaded(TileLayer layer) throws Exception {
        Searches.idleUntil(() -> layer.activeTiles.values().stream().allMatch(Tile::isComplete));
    }

    private static int colour(Tile tile) {
        // Pixel (100, 100) lies inside a 256 px tile; the alpha bits are masked off.
        return tile.getBitmap().getPixel(100, 100) & 0xFFFFFF;
    }

    private static TreeSet<String> names(Iterable<Tile> tiles) {
        TreeSet<String> out = new TreeSet<>();
        tiles.forEach(t -> out.add(t.getName()));
        return out;
    }

    @Test
    public void theTilesOfABoxAreDownloadedThroughTheStoreAndApplied() throws Exception {
        TileLayer layer = layerOver(new BaseMapOverlay(1), LISBOA, 12);
        // Tile names take the form scheme-zoom-x-y, sorted here by the TreeSet.
        assertEquals("[normal.day-12-1943-1568, normal.day-12-1943-1569, normal.day-12-1944-1568, normal.day-12-1944-1569]",
                names(layer.activeTiles.values()).toString());
        loaded(layer);
        for (Tile tile : layer.activeTiles.values()) {
            assertEquals(tile.getName(), Tiles.colour(12, tile.getX(), tile.getY()), colour(tile));
        }
        assertEquals(4, layer.getCachedTiles().size());
        assertTrue(events.contains("state"));

        // The store itself: start then completion, or failure for a tile off the grid.
        List<String> got = new ArrayList<>();
        // The dynamic proxy records the name of each TileLoadListener method that is called.
        TileLoadListener log = (TileLoadListener) Proxy.newProxyInstance(TileLoadListener.class.getClassLoader(),
                new Class<?>[] {TileLoadListener.class}, (p, m, a) -> got.add(m.getName()));
        // At zoom 3 the grid has 8 columns, 0 to 7, so x = 5 loads and x = 9 fails.
        for (int x : new int[] {5, 9}) {
            TileRequest r = new TileRequest(new URL(new BaseMapOverlay(1).getUrl(x, 2, 3)), "t", Bitmap.Config.ARGB_8888, Bitmap.CompressFormat.PNG);
            r.setListener(log);
            TileStoreProvider.getInstance(app).addRequest(r);
            Searches.idleUntil(() -> got.size() == 2);
            assertEquals(List.of("loadStart", x == 5 ? "loadComplete" : "loadFailed"), got);
            // A failed request leaves no bitmap, which is compared as 0.
            assertEquals(x == 5 ? Tiles.colour(3, 5, 2) : 0, r.getBitmap() == null ? 0 : r.getBitmap().getPixel(0, 0) & 0xFFFFFF);
            got.clear();
        }
    }

    @Test
    public void aTileThatMovedOnIsNotOverwritten() throws Exception {
        TileLayer layer = new TileLayer(app, new BaseMapOverlay(1), listener);
        layer.loadTile(1942, 1574, 12);
        layer.loadTile(1943, 1574, 12);
        Tile left = layer.findTile(1942, 1574, 12), right = layer.findTile(1943, 1574, 12);
        // The request is taken from the left tile before being relinked to the right tile.
        TileRequest leftRequest = left.getRequest();
        // The left tile's answer now finds the right tile as its host.
        leftRequest.linkToTile(right);
        // The wait lasts until the right tile is complete and the request has let go of its host.
        Searches.idleUntil(() -> right.isComplete() && leftRequest.getHostTile() == null);
        assertEquals(Tiles.colour(12, 1943, 1574), colour(right));
        assertTrue(right.isDirty());
        // The left tile gets nothing, although the request was made for it.
        assertNull(left.getBitmap());
    }

    @Test
    public void pruningDropsWhatLeavesTheBox() throws Exception {
        TileLayer layer = layerOver(new BaseMapOverlay(1), LISBOA, 14);
        loaded(layer);
        int[] r = range(LISBOA, 14);
        // At zoom 14 the box covers 5 x 5 tiles.
        assertEquals(25, layer.activeTiles.size());
        // The box moves 5 tiles east: within 3 tiles of it stay the 3 eastern columns.
        double n = 1 << 14;
        // Each corner moves 5 tiles east, and the 0.5 offsets put it mid-tile, so the new box is
        // the same size.
        GeoBoundingBox east = new GeoBoundingBox(CoordinateUtils.fromWorld((r[0] + 5.5) / n, (r[1] + .5) / n),
                CoordinateUtils.fromWorld((r[2] + 5.5) / n, (r[3] + .5) / n));
        // The first prune drops tiles and returns true; the second finds nothing more to drop and
        // returns false.
        assertTrue(layer.pruneTiles(14, east, false));
        assertFalse(layer.pruneTiles(14, east, false));
        // 15 = 3 columns × 5 rows, every one at x ≥ minX + 2.
        assertEquals(15, layer.getCachedTiles().size());
        assertTrue(layer.getCachedTiles().values().stream().allMatch(t -> t.getX() >= r[0] + 2));
        // A zoom change then lets go of the active tiles the cache no longer holds.
        layer.setZoomLevel(15);
        assertEquals(names(layer.getCachedTiles().values()), names(layer.activeTiles.values()));
        // Ten "updated" events, the same count as the 25 − 15 tiles the prune dropped.
        assertEquals(10, events.stream().filter(e -> e.startsWith("updated")).count());
        layer.clearTiles();
        assertTrue(layer.activeTiles.isEmpty() && layer.getCachedTiles().isEmpty());
    }

    @Test
    public void aTileComesFromTheContentCacheOrFromTheSourcesOwnBitmap() throws Exception {
        // With the content cache on, the first load fills it for the second load below.
        TileContentCache.getInstance(app).setEnabled(true);
        TileLayer layer = layerOver(new BaseMapOverlay(1), LISBOA, 12);
        loaded(layer);
        layer.clearTiles();
        layer.loadTile(1943, 1568, 12);
        Tile tile = layer.findTile(1943, 1568, 12);
        // No network request but a load task, so the tile's content comes from the cache.
        assertNull(tile.getRequest());
        assertNotNull(tile.getLoadTask());
        loaded(layer);
        assertEquals(Tiles.colour(12, 1943, 1568), colour(tile));
        assertNull(tile.getLoadTask());

        // An overlay with no URL that paints each tile with the colour rgb(x, y, zoom).
        MapOverlay painted = new MapOverlay() {
            public String getUrl(int x, int y, int zoom) { return null; }
            public Bitmap loadBitmap(int x, int y, int zoom) {
                Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                b.eraseColor(Color.rgb(x, y, zoom));
                return b;
            }
        };
        events.clear();
        layer = new TileLayer(app, painted, listener);
        layer.loadTile(3, 4, 5);
        // No idle happens before this check, so the painted bitmap is already in place once
        // loadTile returns.
        assertEquals(Color.rgb(3, 4, 5) & 0xFFFFFF, colour(layer.findTile(3, 4, 5)));
        assertEquals(List.of("state", "state"), events);
    }
}
