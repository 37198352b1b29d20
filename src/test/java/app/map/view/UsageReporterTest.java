/*
 * Exercises the usage reporter's flush and its stored state. A flush folds the elapsed session
 * time and counters into the "sdk-usage" section, marks an inactive session as empty, starts a new
 * section and session, and saves what a new reporter then loads. A corrupt archive makes the
 * reporter start over. The tests reach into the reporter's fields and run flush tasks either on
 * its executor or directly.
 */
package app.map.view;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UsageReporterTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private UsageReporter started() throws Exception {
        UsageReporter reporter = new UsageReporter(ctx);
        // Waits for an empty task on the reporter's executor before any of its fields is read.
        reporter.executor.submit(() -> { }).get();
        return reporter;
    }

    @Test
    public void flushAddsElapsedSecondsAndCountsThenEmptiesTheSection() throws Exception {
        UsageReporter reporter = started();
        JSONObject section = new JSONObject().put("count", 2).put("totalTime", 10);
        reporter.usageData.put("sdk-usage", section);
        // The session began 90.5 seconds ago.
        reporter.sessionStart = new Date(System.currentTimeMillis() - 90_500);
        int flushes = reporter.flushCount;

        reporter.executor.submit(new FlushUsageTask(reporter)).get();

        // Count 2 becomes 3, totalTime 10 plus 90 whole seconds becomes 100, and loadCount and
        // emptyCount start at 1; emptyCount is set because the session was not active.
        assertEquals(3, section.getInt("count"));
        assertEquals(1, section.getInt("loadCount"));
        assertEquals(100, section.getInt("totalTime"));
        assertEquals(1, section.getInt("emptyCount"));
        // The live data now holds a new, empty section, while section still points at the old one.
        assertEquals(0, reporter.usageData.getJSONObject("sdk-usage").length());
        assertEquals(flushes + 1, reporter.flushCount);
        // The flush also restarts the session clock.
        assertTrue(System.currentTimeMillis() - reporter.sessionStart.getTime() < 5000);

        // Stored: a new reporter loads the state and keeps it.
        UsageReporter next = started();
        // A second reporter over the same storage sees the flush count, the flush date and the
        // section.
        assertEquals(flushes + 1, next.flushCount);
        assertEquals(reporter.lastFlushDate, next.lastFlushDate);
        assertTrue(next.usageData.has("sdk-usage"));
    }

    @Test
    public void activeSessionIsNotCountedEmptyAndNoSectionStartsOne() throws Exception {
        UsageReporter reporter = started();
        assertFalse(reporter.usageData.has("sdk-usage"));
        // With no section yet, a flush only adds an empty one and counts itself.
        new FlushUsageTask(reporter).run();
        assertEquals(1, reporter.flushCount);
        JSONObject section = reporter.usageData.getJSONObject("sdk-usage");
        assertEquals(0, section.length());

        reporter.active = true;
        new FlushUsageTask(reporter).run();
        // An active session raises count instead of emptyCount, and the flag is cleared for the
        // next session.
        assertEquals(1, section.getInt("count"));
        assertFalse(section.has("emptyCount"));
        assertFalse(reporter.active);
    }

    @Test
    public void resetAfterFailedLoadStartsAFreshSession() throws Exception {
        // Writes text that is not JSON under the reporter's archive name, so loading it fails.
        new ObjectStore(ctx).save("{not json", UsageReporter.ARCHIVE);
        long before = System.currentTimeMillis();
        UsageReporter reporter = started();

        assertEquals(0, reporter.usageData.length());
        assertEquals(0, reporter.flushCount);
        assertFalse(reporter.active);
        assertTrue(reporter.sessionStart.getTime() >= before);
        assertTrue(reporter.lastFlushDate.getTime() >= before);
        assertEquals(ctx.getPackageName(), reporter.appInfo.getString("package"));
        assertTrue(reporter.deviceInfo.has("sdk"));
        // The fresh state is written back at once, with a flush count of 0.
        assertTrue(new ObjectStore(ctx).load(UsageReporter.ARCHIVE).toString().contains("\"flushCount\":0"));
    }
}
