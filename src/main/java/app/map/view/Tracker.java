/*
 * Each tracked event is turned into counter keys and queued on the reporter's single-thread
 * executor. Counts are therefore applied one at a time, in call order, behind the reporter's own
 * load and flush tasks. For example, track("search-x", false, false) adds 1 to both "search-x" and
 * "search-x-empty".
 */
package app.map.view;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/** Counts requests, geocodes, scheme changes and overlay use into the usage reporter's "sdk-usage" section. */
final class Tracker {
    final UsageReporter reporter;

    Tracker(UsageReporter reporter) {
        this.reporter = reporter;
    }

    void trackRequest(BaseRequest.SearchType type, boolean failed, boolean hasResults) {
        track("search-" + type.name().toLowerCase(Locale.US), failed, hasResults);
    }

    void trackGeocode(GeocodeRequest.Mode mode, boolean failed, boolean hasResults) {
        track("geocode-" + mode.name().toLowerCase(Locale.US), failed, hasResults);
    }

    /**
     * Adds one to the overall change count and one to the target scheme. A change to "night"
     * counts "scheme-change" and "scheme-night". The from argument is not recorded.
     */
    void trackSchemeChange(String from, String to) {
        count("scheme-change", "scheme-" + to);
    }

    void trackUsage(String scheme) {
        count("overlay-" + scheme);
    }

    private void track(String key, boolean failed, boolean hasResults) {
        // failed takes precedence over hasResults: a failed call counts "-failed" even if it had
        // results.
        count(key, key + (failed ? "-failed" : hasResults ? "-results" : "-empty"));
    }

    /** Runs on the reporter's thread, after its state is loaded and between its flushes. */
    private void count(final String... keys) {
        reporter.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The section is created on the first count after a reset.
                    JSONObject section = reporter.usageData.optJSONObject("sdk-usage");
                    if (section == null) {
                        section = new JSONObject();
                        reporter.usageData.put("sdk-usage", section);
                    }
                    for (String key : keys) {
                        reporter.increment(section, key);
                    }
                    // Sets the reporter's active flag, which store() persists along with the
                    // counts.
                    reporter.active = true;
                } catch (JSONException e) {
                    Logger.error(UsageReporter.TAG, "Couldn't count sdk-usage", e);
                }
            }
        });
    }
}
