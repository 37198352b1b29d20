package app.map.view;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tile content cache: downloaded tile images kept as files under the app's cache directory and read
 * back on one thread. It serves content only once a map widget has enabled it.
 */
class TileContentCache {
    private static TileContentCache instance;

    private final File dir;
    private volatile boolean enabled;
    private final ExecutorService reader = Executors.newSingleThreadExecutor(r -> new Thread(r, "tile-cache"));

    private TileContentCache(Context context) {
        dir = new File(context.getCacheDir(), "map-tiles");
    }

    static synchronized TileContentCache getInstance(Context context) {
        if (instance == null) {
            instance = new TileContentCache(context.getApplicationContext());
        }
        return instance;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean isReady() {
        return enabled;
    }

    private File file(String key) {
        return new File(dir, Uri.encode(key));
    }

    boolean hasContent(String key) {
        return enabled && file(key).isFile();
    }

    /** Written whole under a temporary name, then renamed, so a reader never sees half a file. */
    void putContent(String key, byte[] data) {
        if (!enabled) {
            return;
        }
        File target = file(key);
        File part = new File(dir, target.getName() + ".part");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(data);
        } catch (IOException e) {
            Logger.error("TileContentCache", "Cannot cache " + key, e);
            return;
        }
        part.renameTo(target);
    }

    /**
     * Reads the tile's content and hands it to the callback on the UI thread. Content that gives no
     * bitmap is deleted and onReload runs, so the layer requests its tiles again.
     */
    TileLoadCallback fetch(Tile tile, final Runnable onReload, final CacheLoadCallback callback) {
        final File file = file(tile.getLookupKey());
        reader.execute(() -> {
            byte[] data;
            try {
                data = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                data = null;
            }
            final byte[] content = data;
            UiThread.post(() -> {
                if (!callback.onContent(content)) {
                    file.delete();
                    onReload.run();
                }
            });
        });
        return callback;
    }
}
