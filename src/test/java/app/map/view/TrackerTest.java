/*
 * Drives a tracker made by the factory through a geocode, a scheme change and a usage call, and
 * checks that each lands in its named counter. It then flushes the usage reporter and checks that
 * the session was counted as used and that the counters were cleared.
 */
package app.map.view;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    @Test
    public void trackedCountsReachTheUsageSectionAndMarkTheSessionUsed() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        Tracker tracker = TrackerFactory.create();
        // The factory also registers its tracker with the provider.
        assertSame(tracker, TrackerProvider.getTracker());
        // Starting values are taken first, so the checks below compare increments.
        int requests = Searches.tracked("search-geocode"), failed = Searches.tracked("search-geocode-failed");

        // A request given only its mode must fail at once and never reach the callback, which
        // fails the test if it is called.
        assertNotEquals(com.here.android.mpa.search.ErrorCode.NONE,
                new GeocodeRequest(GeocodeRequest.Mode.ONE_BOX_GEOCODE).execute((data, error) -> fail()));
        tracker.trackGeocode(GeocodeRequest.Mode.ONE_BOX_GEOCODE, false, false);
        tracker.trackSchemeChange("normal.day", "satellite.day");
        tracker.trackUsage("normal.day");

        assertEquals(requests + 1, Searches.tracked("search-geocode"));
        assertEquals(failed + 1, Searches.tracked("search-geocode-failed"));
        // The key carries the mode's name in lower case.
        assertTrue(Searches.tracked("geocode-one_box_geocode-empty") > 0);
        assertTrue(Searches.tracked("scheme-satellite.day") > 0);
        assertTrue(Searches.tracked("overlay-normal.day") > 0);

        // The next flush counts the section as a used session, then starts an empty one.
        UsageReporter reporter = tracker.reporter;
        // Read on the reporter's executor, and the reference is held, because the flush below puts
        // a new section in its place.
        JSONObject section = reporter.executor.submit(() -> reporter.usageData.getJSONObject("sdk-usage")).get();
        assertTrue(reporter.active);
        reporter.executor.submit(new FlushUsageTask(reporter)).get();
        assertTrue(section.getInt("count") > 0);
        assertFalse(section.has("emptyCount"));
        // The flush resets the counters to zero.
        assertEquals(0, Searches.tracked("search-geocode"));
    }
}
