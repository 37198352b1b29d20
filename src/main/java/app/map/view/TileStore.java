/*
 * addRequest only queues work on the network pool, and download runs there. download posts the
 * start event, fetches the URL, decodes the bytes through the observer, and stores the raw bytes
 * in the content cache. It then posts one outcome event. Every event goes through the same
 * main-thread handler in posting order, so a request's start is always delivered before its
 * outcome.
 */
package app.map.view;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * Downloads tiles on the network pool and reports each request's start, completion, failure or
 * timeout on the UI thread. What it downloads goes into the content cache.
 */
class TileStore {
    /**
     * Used for both the connect and the read timeout, in milliseconds: 10 s each.
     */
    static final int TIMEOUT_MILLIS = 10000;

    private final Context context;
    final NetworkPool pool = new NetworkPool();

    TileStore(Context context) {
        this.context = context;
    }

    void addRequest(final TileObserver request) {
        pool.execute(() -> download(request));
    }

    private void download(TileObserver request) {
        // Posted before any network work, so listeners see the load start ahead of its outcome,
        // which is queued later on the same handler.
        UiThread.post(request::onLoadStart);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) request.getUrl().openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status other than 200 goes down the IOException path and ends in onLoadFailed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + request.getUrl());
            }
            byte[] data = read(connection.getInputStream());
            // Decoding happens here on the pool thread. Bytes that give no bitmap count as a
            // failure, so they never reach the content cache.
            if (!request.setContent(data, connection.getExpiration())) {
                throw new IOException("No image at " + request.getUrl());
            }
            // The raw bytes are cached, not the decoded bitmap, under the observer's content key.
            // putContent does nothing while the cache is disabled.
            TileContentCache.getInstance(context).putContent(request.getContentKey(), data);
            UiThread.post(request::onLoadComplete);
        } catch (SocketTimeoutException e) {
            UiThread.post(request::onLoadTimeout);
        } catch (IOException e) {
            Logger.warn("TileStore", "Tile download failed", e);
            UiThread.post(request::onLoadFailed);
        } finally {
            // Runs on success and on every caught error, so each connection is released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream. The
            // try-with-resources closes the stream.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
