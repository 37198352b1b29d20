package app.map.view;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.ResultListener;

import java.lang.ref.WeakReference;
import java.util.Map;

/** A search with query text and a location context: a centre with a radius, a box or a named location. */
public abstract class SearchRequest<T> extends BaseRequest {
    ResultListener<T> listener;
    String queryText;
    GeoCoordinate searchCenter;
    int searchRadius;
    GeoBoundingBox searchBox;
    String searchLocation;
    Map<String, String> options;

    SearchRequest(SearchType searchType) {
        super(searchType);
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    /** A radius of 0 gives the centre as context only. */
    public void setSearchArea(GeoCoordinate center, int radius) {
        searchCenter = center;
        searchRadius = radius;
    }

    public void setSearchBox(GeoBoundingBox box) {
        searchBox = box;
    }

    public void setSearchLocation(String location) {
        searchLocation = location;
    }

    public abstract ErrorCode execute(ResultListener<T> listener);

    abstract boolean cancel();

    abstract ErrorCode validate();

    abstract void startRequest(WeakReference<ResultListener<T>> listener);
}
