/*
 * Drives one-box geocode requests through the search backend that Searches starts before each
 * test, and checks what reaches a result listener. The listener appends the result list and then
 * the error code to a shared list, so a delivery shows up as two entries and an empty list means
 * nothing was delivered. The run helper executes a request, waits until something arrives, turns
 * each result into its GeocodeMatch and formats relevance and match level, then clears the list
 * for the next request. Other tests cover error codes returned straight from execute,
 * cancellation, and the failure delivered when the search URL cannot be reached.
 */
package app.map.view;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.GeocodeResult;
import com.here.android.mpa.search.ResultListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static app.map.view.GeocodeRequest.Mode.ONE_BOX_GEOCODE;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GeocodeRequestTest {
    private final List<Object> got = new ArrayList<>();
    /**
     * Data goes at index 0 and the error at index 1, the positions run reads them back from.
     */
    private final ResultListener<List<GeocodeResult>> listener = (data, error) -> {
        got.add(data);
        got.add(error);
    };

    @Before
    public void setUp() throws Exception {
        Searches.start();
    }

    private GeocodeRequest request(String query, GeoCoordinate center, int radius) {
        GeocodeRequest r = new GeocodeRequest(ONE_BOX_GEOCODE);
        r.setQueryText(query);
        r.setSearchArea(center, radius);
        return r;
    }

    /**
     * Set by run to the matches of the last request, for checks that need more than the formatted
     * strings.
     */
    private List<GeocodeMatch> matches;

    /** Relevance and match level of each delivered result, in order. */
    private List<String> run(GeocodeRequest r) throws Exception {
        assertEquals(ErrorCode.NONE, r.execute(listener));
        // Delivery is asynchronous, so the helper idles until the listener has fired before
        // reading the error code.
        Searches.idleUntil(() -> !got.isEmpty());
        assertEquals(ErrorCode.NONE, got.get(1));
        matches = new ArrayList<>();
        List<String> out = new ArrayList<>();
        for (Object result : (List<?>) got.get(0)) {
            // Searches.impl, given the match class and the name "cache", yields the GeocodeMatch
            // behind each delivered object.
            GeocodeMatch m = Searches.impl(GeocodeMatch.class, "cache", result);
            matches.add(m);
            // Locale.ROOT keeps the decimal point a dot whatever the default locale, so expected
            // strings like "0.67 place" stay stable.
            out.add(String.format(java.util.Locale.ROOT, "%.2f %s", m.getRelevance(), m.getMatchLevel()));
        }
        got.clear();
        return out;
    }

    @Test
    public void geocodeDeliversMatchesForAQueryAndTheErrorCodeForAMissingQuery() throws Exception {
        GeocodeRequest r = request("Torre de Belém", new GeoCoordinate(38.70, -9.20), 3000);
        // Three results arrive in falling relevance, and the first scores 1 on its name.
        assertEquals(List.of("1.00 place", "0.67 place", "0.33 district"), run(r));
        assertEquals(1f, matches.get(0).getMatchQuality().get("name"), 0);
        assertNotNull(matches.get(0).getLocation());

        // A missing query fails at once with QUERY_TEXT_MISSING; even after idling, the listener
        // has not been called.
        assertEquals(ErrorCode.QUERY_TEXT_MISSING, request(null, new GeoCoordinate(38.7, -9.1), 0).execute(listener));
        Searches.idleUntil(() -> true);
        assertTrue(got.isEmpty());
    }

    @Test
    public void validationNeedsTextAndOneLocationContextAndTheOneBoxMode() throws Exception {
        // The counter is read first so the later check is relative to whatever earlier tests
        // added.
        int failed = Searches.tracked("search-geocode-failed");
        // Text without a centre, box or named location is rejected; the UNKNOWN mode is rejected
        // with BAD_REQUEST even with a valid area, and each rejection adds one to the failure
        // counter.
        assertEquals(ErrorCode.QUERY_LOCATION_CONTEXT_INVALID, request("Rossio", null, 0).execute(listener));
        GeocodeRequest unknown = new GeocodeRequest(GeocodeRequest.Mode.UNKNOWN);
        unknown.setQueryText("Rossio");
        unknown.setSearchArea(new GeoCoordinate(38.7, -9.1), 0);
        assertEquals(ErrorCode.BAD_REQUEST, unknown.execute(listener));
        assertEquals(failed + 2, Searches.tracked("search-geocode-failed"));

        // Any one context is enough: a box, a named location, or a centre (whose radius bounds the area).
        GeocodeRequest boxed = request("estação", null, 0);
        boxed.setSearchBox(new GeoBoundingBox(new GeoCoordinate(38.72, -9.15), new GeoCoordinate(38.70, -9.13)));
        assertEquals(List.of("1.00 place"), run(boxed));
        GeocodeRequest named = request("avenida", null, 0);
        named.setSearchLocation("Misericórdia");
        assertEquals(List.of("1.00 street"), run(named));
        // A centre with radius 0 is still a valid context, and the short query "de" yields seven
        // matches.
        assertEquals(7, run(request("de", new GeoCoordinate(38.7, -9.1), 0)).size());
    }

    @Test
    public void cancelledRequestIsTrackedButNotDeliveredAndFailuresDeliverTheirCode() throws Exception {
        int done = Searches.tracked("geocode-one_box_geocode");
        GeocodeRequest r = request("Rossio", new GeoCoordinate(38.7, -9.1), 0);
        r.execute(listener);
        // cancel returns true for a request in flight; its completion is still counted, yet the
        // listener never fires.
        assertTrue(r.cancel());
        Searches.idleUntil(() -> Searches.tracked("geocode-one_box_geocode") == done + 1);
        assertTrue(got.isEmpty());

        // The search URL is pointed at port 1 on the loopback address, so the request fails and
        // delivers null data with NETWORK_COMMUNICATION; the finally block restarts Searches so
        // later tests get a working backend again.
        System.setProperty("app.map.view.search.url", "http://127.0.0.1:1/search/");
        try {
            request("Rossio", new GeoCoordinate(38.7, -9.1), 0).execute(listener);
            Searches.idleUntil(() -> !got.isEmpty());
        } finally {
            Searches.start();
        }
        assertEquals(java.util.Arrays.asList(null, ErrorCode.NETWORK_COMMUNICATION), got);
        // The failed request is counted as well, bringing the total to two more than at the start.
        assertEquals(done + 2, Searches.tracked("geocode-one_box_geocode"));
    }
}
