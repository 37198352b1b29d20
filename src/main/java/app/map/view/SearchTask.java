/*
 * Parameters must be set before start, since the background fetch reads them; start then fetches
 * on a shared pool and hands the body to deliver on the UI thread. Subclasses supply deliver, and
 * a failed fetch reaches it as a null body with a network error.
 */
package app.map.view;

import android.os.AsyncTask;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.search.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fetches one search answer on the network pool and hands its body, or null with an error code, to
 * deliver on the UI thread. The search host comes from the app.map.view.search.url property.
 */
abstract class SearchTask extends AsyncTask<Void, Void, String> {
    static final String TAG = "SearchTask";
    /**
     * One pool for all search tasks, so at most four fetch at once and the rest queue.
     */
    static final NetworkPool NETWORK = new NetworkPool();

    private final BaseRequest.SearchType searchType;
    private final String url;
    /**
     * Insertion-ordered, so the query string lists parameters in the order set; setting a key
     * again replaces its value in place.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    SearchTask(BaseRequest.SearchType searchType, String url) {
        this.searchType = searchType;
        this.url = url;
    }

    static String searchUrl(String path) {
        return System.getProperty("app.map.view.search.url", "https://search.api.here.com/") + path;
    }

    void setOptions(Map<String, String> options) {
        if (options != null) {
            params.putAll(options);
        }
    }

    void setSearchLocation(String location) {
        put("location", location);
    }

    void setQueryText(String text) {
        put("q", text);
    }

    void setSearchBox(GeoBoundingBox box) {
        if (box != null) {
            put("bbox", box.getTopLeft().getLatitude() + "," + box.getTopLeft().getLongitude() + ";"
                    + box.getBottomRight().getLatitude() + "," + box.getBottomRight().getLongitude());
        }
    }

    void setSearchArea(GeoCoordinate center, int radius) {
        if (center != null) {
            // lat,lon with the radius appended only when positive, e.g. 52.5,13.4,1000; radius 0
            // sends the centre alone.
            put("at", center.getLatitude() + "," + center.getLongitude() + (radius > 0 ? "," + radius : ""));
        }
    }

    private void put(String key, String value) {
        // Null values are dropped, so URLEncoder never receives one here.
        if (value != null) {
            params.put(key, value);
        }
    }

    void start() {
        executeOnExecutor(NETWORK);
    }

    @Override
    protected String doInBackground(Void... none) {
        try {
            return fetch(url, params);
        } catch (IOException e) {
            Logger.warn(TAG, searchType + " search failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String body) {
        deliver(body, body != null ? ErrorCode.NONE : ErrorCode.NETWORK_COMMUNICATION);
    }

    abstract void deliver(String body, ErrorCode error);

    /** GETs the URL with the parameters added to its query; any answer but 200 fails. */
    static String fetch(String url, Map<String, String> params) throws IOException {
        StringBuilder u = new StringBuilder(url);
        // A URL that already has a query gets the parameters after '&'.
        char sep = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> e : params.entrySet()) {
            u.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            sep = '&';
        }
        HttpURLConnection c = (HttpURLConnection) new URL(u.toString()).openConnection();
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode() + " from " + u);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                // Reads until the stream ends; the whole body is held in memory and decoded as
                // UTF-8.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            return out.toString("UTF-8");
        } finally {
            // The connection is released whether reading succeeds or throws.
            c.disconnect();
        }
    }
}
