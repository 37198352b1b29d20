/*
 * Checks, under Robolectric, the rules the tile layer is built on: how a tile's numeric key and
 * cache name are formed, which settings feed the name and the base-map URL, where a tile's bounds
 * lie and how many tiles the layer may hold, and which cached tiles survive pruning around a view
 * box. Each test starts from a new settings object, because the cache-name and URL tests write
 * scheme, language and view settings into the shared singleton. Tiles come either from Painted,
 * which makes its bitmaps locally, or are put straight into the layer's cache.
 */
package app.map.view;

import android.app.Application;
import android.graphics.Bitmap;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

/** The rules tile loading rests on: keys, cache keys, the URL a base-map tile has, and which tiles a box keeps. */
@RunWith(RobolectricTestRunner.class)
public class TileRulesTest {
    private Application app;
    /**
     * A listener built as a dynamic proxy whose handler answers every call with null, so the
     * layer's callbacks have no effect in these tests.
     */
    private final TileLayer.TileListener quiet = (TileLayer.TileListener) Proxy.newProxyInstance(
            TileLayer.TileListener.class.getClassLoader(), new Class<?>[] {TileLayer.TileListener.class}, (p, m, a) -> null);

    /** A source that holds its own bitmaps, so nothing is downloaded. */
    static class Painted extends MapOverlay {
        /**
         * The value getMode reports; the tests use -1, 0 and 1 and expect the layer to name tiles
         * differently for each.
         */
        final int mode;

        Painted(int mode) {
            this.mode = mode;
        }

        public String getUrl(int x, int y, int zoom) { return null; }
        /**
         * Hands back a fresh 1×1 bitmap for any tile, which is why getUrl can return null without
         * the layer needing the network.
         */
        public Bitmap loadBitmap(int x, int y, int zoom) { return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); }
        public int getMode() { return mode; }
        public String getSuffix() { return "sat"; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // Without this, settings written by an earlier test would leak into the expected names and
        // URLs.
        Waits.newSettings();
    }

    @Test
    public void tileKeysAreUniqueByPlaceAndZoom() {
        Set<Long> keys = new HashSet<>();
        // Swapped coordinates, a neighbouring zoom, the origin and the largest x and y at zoom 20
        // must all give different keys, so six triples must leave six keys.
        for (int[] t : new int[][] {{5, 7, 10}, {7, 5, 10}, {5, 7, 11}, {2, 3, 9}, {0, 0, 0}, {(1 << 20) - 1, (1 << 20) - 1, 20}}) {
            keys.add(Tile.computeKey(t[0], t[1], t[2]));
        }
        assertEquals(6, keys.size());
        Tile tile = new Tile(5, 7, 10, "normal.day");
        assertEquals(Long.valueOf(Tile.computeKey(5, 7, 10)), tile.getKey());
        // The name is the scheme, zoom, x and y joined by dashes; the lookup key adds ".png".
        assertEquals("normal.day-10-5-7", tile.getName());
        assertEquals("normal.day-10-5-7.png", tile.getLookupKey());
    }

    /**
     * Loads tile (1, 2, 3) through a fresh layer with the given language and returns the cached
     * tile's name, or null when the layer kept no tile there.
     */
    private String nameOf(MapOverlay source, String language) {
        TileLayer layer = new TileLayer(app, source, quiet);
        layer.setLanguage(language);
        layer.loadTile(1, 2, 3);
        Tile tile = layer.findTile(1, 2, 3);
        return tile == null ? null : tile.getName();
    }

    @Test
    public void cacheKeysFollowTheSchemeOrSuffixAndTheLanguages() {
        MapSettings settings = MapSettings.getInstance();
        // With default settings, mode -1 names tiles after the map scheme and mode 0 after the
        // source's suffix.
        assertEquals("normal.day-3-1-2", nameOf(new Painted(-1), ""));
        assertEquals("sat-3-1-2", nameOf(new Painted(0), ""));
        settings.putSetting("MAP-SCHEME", "hybrid.day");
        settings.putSetting("PRIMARY-LANGUAGE", "ger");
        // After the settings change, the primary language follows the scheme or suffix, and the
        // layer's own language goes in front: "x" + "sat" + "ger".
        assertEquals("hybrid.dayger-3-1-2", nameOf(new Painted(-1), ""));
        assertEquals("xsatger-3-1-2", nameOf(new Painted(0), "x"));
        settings.putSetting("SECONDARY-LANGUAGE", "spa");
        // A secondary language is added after the primary one.
        assertEquals("satgerspa-3-1-2", nameOf(new Painted(0), ""));
        // For mode 1 the test expects no tile to be stored under (1, 2, 3) at all.
        assertNull(nameOf(new Painted(1), ""));
    }

    @Test
    public void theBaseMapFillsTheTileUrlTemplate() {
        MapSettings settings = MapSettings.getInstance();
        settings.putSetting("GEPOPLITICAL-VIEW", "ARG");
        // Cleared so the URL uses the default host rather than one set elsewhere.
        System.clearProperty("app.map.view.host");
        // The template is filled with the scheme, zoom 12, x 1943, y 1568, the constructor's value
        // 1 and both languages, and it carries the geopolitical view from the setting.
        assertEquals("https://4.base.maps.api.here.com/maptile/2.1/maptile/newest/normal.day/12/1943/1568/1/png8"
                + "?app_id=HERE-APP-ID&app_code=HERE-APP-TOKEN&lg=eng&lg2=def&pview=ARG", new BaseMapOverlay(1).getUrl(1943, 1568, 12));
        settings.putSetting("MAP-SCHEME", "satellite.day");
        settings.putSetting("PRIMARY-LANGUAGE", "por");
        BaseMapOverlay retina = new BaseMapOverlay(2);
        // A satellite scheme moves the request to the aerial host, the new primary language
        // replaces "eng", and the constructor's 2 appears in the path.
        assertEquals("https://4.aerial.maps.api.here.com/maptile/2.1/maptile/newest/satellite.day/5/3/4/2/png8"
                + "?app_id=HERE-APP-ID&app_code=HERE-APP-TOKEN&lg=por&lg2=def&pview=ARG", retina.getUrl(3, 4, 5));
        // The value passed to the constructor also sets the reported scale: 2 gives 512.
        assertEquals(512, retina.getScale());
    }

    @Test
    public void aTileCoversItsShareOfTheWorldAndTheBudgetIsThreeScreens() throws Exception {
        GeoBoundingBox b = CoordinateUtils.computeBounds(1943, 1568, 12, null);
        GeoBoundingBox next = CoordinateUtils.computeBounds(1944, 1569, 12, null);
        // The tile one step right and one step down at the same zoom must start exactly where this
        // one ends, so neighbouring tiles leave no gap or overlap.
        assertEquals(b.getBottomRight().getLongitude(), next.getTopLeft().getLongitude(), 1e-9);
        assertEquals(b.getBottomRight().getLatitude(), next.getTopLeft().getLatitude(), 1e-9);
        // The point 38.76, -9.20 lies inside tile (1943, 1568) at zoom 12, the same tile whose URL
        // is checked above.
        assertTrue(b.contains(new GeoCoordinate(38.76, -9.20)));

        TileLayer layer = new TileLayer(app, new Painted(-1), quiet);
        layer.updateTileBudget(1080, 1920);
        // For a 1080×1920 screen the expected budget of 120 is three screens of 40 tiles; the
        // private field is read by reflection.
        assertEquals(120, (int) Searches.field(layer, "tileBudget"));
    }

    /**
     * Puts a tile named "k" straight into the layer's cache; a complete tile has a bitmap, and an
     * incomplete one has none.
     */
    private static Tile cached(TileLayer layer, int x, int y, int zoom, boolean complete) {
        Tile tile = new Tile(x, y, zoom, "k");
        tile.setBitmap(complete ? Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) : null);
        layer.getCachedTiles().put(tile.getKey(), tile);
        return tile;
    }

    @Test
    public void pruningKeepsNearbyZoomsAndDropsParentsThatChildrenCover() {
        // The box is tile (8, 8) at zoom 4.
        GeoBoundingBox box = new GeoBoundingBox(CoordinateUtils.fromWorld(8.2 / 16, 8.2 / 16), CoordinateUtils.fromWorld(8.8 / 16, 8.8 / 16));
        TileLayer layer = new TileLayer(app, new Painted(-1), quiet);
        // A same-zoom tile (11, 5), the parent (4, 4) at zoom 3, which gets a request in flight,
        // and the child (16, 16) at zoom 5, marked with level -1.
        Tile near = cached(layer, 11, 5, 4, false), up = cached(layer, 4, 4, 3, false), down = cached(layer, 16, 16, 5, false);
        cached(layer, 12, 8, 4, false);
        cached(layer, 2, 2, 2, false);
        up.setRequest(new TileRequest(null, "k", Bitmap.Config.ARGB_8888, Bitmap.CompressFormat.PNG));
        down.setLevel(-1);
        // With the narrow range the test expects (11, 5) and the requesting parent to stay, while
        // (12, 8) at zoom 4, (2, 2) at zoom 2 and the level -1 child go.
        assertTrue(layer.pruneTiles(4, box, false));
        assertEquals(Set.of(near, up), new HashSet<>(layer.getCachedTiles().values()));

        // Wider zoom range; a complete parent with four complete children goes unless it is at this zoom.
        layer.getCachedTiles().clear();
        cached(layer, 2, 2, 2, false);
        // Parent (4, 4) at zoom 3 is complete, as are its four children (8–9, 8–9) at zoom 4 and
        // their four children (16–17, 16–17) at zoom 5: ten tiles together with (2, 2) at zoom 2.
        Tile parent = cached(layer, 4, 4, 3, true);
        for (int i = 0; i < 4; i++) {
            cached(layer, 8 + i % 2, 8 + i / 2, 4, true);
            cached(layer, 16 + i % 2, 16 + i / 2, 5, true);
        }
        assertTrue(layer.pruneTiles(4, box, true));
        // Ten minus the covered parent leaves nine: (2, 2) at zoom 2 stays under the wider range,
        // and the zoom 4 tiles stay although zoom 5 covers them, because 4 is the current zoom.
        assertEquals(9, layer.getCachedTiles().size());
        assertFalse(layer.getCachedTiles().containsValue(parent));
        assertNotNull(layer.getCachedTiles().get(Tile.computeKey(8, 8, 4)));
    }
}
