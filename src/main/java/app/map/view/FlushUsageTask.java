/*
 * Rolls the current session into the "sdk-usage" counters on the shared UsageReporter, then starts
 * a new inactive session, persists the reporter and schedules the next run. A JSONException
 * anywhere only logs, which skips store and schedule.
 */
package app.map.view;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class FlushUsageTask implements Runnable {
    final UsageReporter reporter;

    FlushUsageTask(final UsageReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void run() {
        try {
            // One timestamp ends the old session and starts the new one, so no time falls between
            // them.
            final Date date = new Date();
            if (reporter.usageData.has("sdk-usage")) {
                reporter.prepare();
                // Whole seconds, truncated: a session begun 90,500 ms earlier adds 90.
                final int elapsedSeconds = (int) ((date.getTime() - reporter.sessionStart.getTime()) / 1000L);
                final JSONObject usage = reporter.usageData.getJSONObject("sdk-usage");
                reporter.increment(usage, "count");
                reporter.increment(usage, "loadCount");
                reporter.add(usage, "totalTime", elapsedSeconds);
                if (!reporter.active) {
                    reporter.increment(usage, "emptyCount");
                }
                reporter.record();
            }
            // Runs even when no "sdk-usage" entry existed, so the next flush finds one to count
            // into.
            reporter.usageData.put("sdk-usage", new JSONObject());
            reporter.sessionStart = date;
            reporter.active = false;
            reporter.lastFlushDate = new Date();
            reporter.flushCount += 1;
            reporter.store();
            reporter.schedule();
        }
        catch (JSONException ex) {
            Logger.error(UsageReporter.TAG, "Couldn't track sdk-usage");
        }
    }
}
