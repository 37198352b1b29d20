/*
 * Runs a search task against the geocode endpoint and parses the JSON body's Result array into
 * matches. It converts each match to a public result and completes the owning request. The
 * listener is held weakly, so it may be gone by delivery.
 */
package app.map.view;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.GeocodeResult;
import com.here.android.mpa.search.ResultListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** Calls the geocoder and completes the request with its matches as public results. */
final class GeocodeSearchTask extends SearchTask {
    private final GeocodeRequest request;
    private final WeakReference<ResultListener<List<GeocodeResult>>> listenerRef;

    GeocodeSearchTask(GeocodeRequest request, BaseRequest.SearchType searchType,
            WeakReference<ResultListener<List<GeocodeResult>>> listenerRef) {
        super(searchType, searchUrl("geocode"));
        this.request = request;
        this.listenerRef = listenerRef;
    }

    @Override
    void deliver(String body, ErrorCode error) {
        List<GeocodeResult> results = null;
        // A null body yields null results rather than an empty list, and the error is passed on.
        if (body != null) {
            results = new ArrayList<>();
            for (GeocodeMatch match : new Gson().fromJson(body, Answer.class).matches) {
                results.add(GeocodeMatch.convert(match));
            }
        }
        // get() returns null once the listener has been collected, and complete receives that
        // null.
        request.complete(listenerRef.get(), results, error);
    }

    private static final class Answer {
        /**
         * Starts as an empty list, so a body without Result gives no results instead of null.
         */
        @SerializedName("Result")
        List<GeocodeMatch> matches = new ArrayList<>();
    }
}
