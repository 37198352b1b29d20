// Stand-in for the map SDK's TextAutoSuggestionRequest (com.here.android.mpa.search), which is not served here:
// asks the stand-in server's place-suggestion endpoint
//   GET {base}places/suggest?q=TEXT&at=LAT,LON   or   &in=WEST,SOUTH,EAST,NORTH
// (a JSON array of {"title","vicinity","category","lat","lon"}) on a background thread and hands the places to
// the listener on the main thread. {base} is the system property com.here.android.mpa.search.url, else
// pt.dravalor.transporlis2.api, else the app's host.
package com.here.android.mpa.search;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class TextAutoSuggestionRequest {

    private final String text;
    private String area = "";

    public TextAutoSuggestionRequest(String text) {
        this.text = text;
    }

    public TextAutoSuggestionRequest setSearchCenter(GeoCoordinate center) {
        area = "&at=" + center.getLatitude() + "," + center.getLongitude();
        return this;
    }

    public TextAutoSuggestionRequest setMapViewport(GeoBoundingBox box) {
        area = "&in=" + box.getTopLeft().getLongitude() + "," + box.getBottomRight().getLatitude()
                + "," + box.getBottomRight().getLongitude() + "," + box.getTopLeft().getLatitude();
        return this;
    }

    public ErrorCode execute(final ResultListener<List<AutoSuggest>> listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<AutoSuggest> places = null;
                try {
                    places = fetch();
                } catch (Exception ignored) {
                }
                final List<AutoSuggest> result = places;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.onCompleted(result, ErrorCode.NONE);
                        } else {
                            listener.onCompleted(new ArrayList<AutoSuggest>(), ErrorCode.UNKNOWN);
                        }
                    }
                });
            }
        }).start();
        return ErrorCode.NONE;
    }

    private List<AutoSuggest> fetch() throws Exception {
        String base = System.getProperty("com.here.android.mpa.search.url",
                System.getProperty("pt.dravalor.transporlis2.api", "https://www.transit-portal.example/"));
        if (!base.endsWith("/")) {
            base += "/";
        }
        URL url = new URL(base + "places/suggest?q=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20") + area);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            JSONArray arr = new JSONArray(body.toString("UTF-8"));
            List<AutoSuggest> places = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String title = o.optString("title", "");
                // Every entry becomes an AutoSuggestPlace, so the listener never receives the
                // query or search suggestions (AutoSuggestQuery, AutoSuggestSearch) that the SDK's
                // request can also return.
                places.add(new AutoSuggestPlace(title, highlight(title), o.optString("vicinity", ""),
                        o.optString("category", ""), new GeoCoordinate(o.getDouble("lat"), o.getDouble("lon"))));
            }
            return places;
        } finally {
            con.disconnect();
        }
    }

    private String highlight(String title) {
        for (int i = 0; !text.isEmpty() && i + text.length() <= title.length(); i++) {
            if (title.regionMatches(true, i, text, 0, text.length())) {
                int j = i + text.length();
                return TextUtils.htmlEncode(title.substring(0, i)) + "<b>" + TextUtils.htmlEncode(title.substring(i, j))
                        + "</b>" + TextUtils.htmlEncode(title.substring(j));
            }
        }
        return TextUtils.htmlEncode(title);
    }
}
