/*
 * All the state fields are read and written on the single-thread executor, by the reset and flush
 * tasks and by Tracker's counts. Those tasks therefore run one at a time, in submission order.
 * store() writes the whole state as one JSON string to the archive, and load() parses that same
 * shape back. The constructor's order matters: schedule() reads the lastFlushDate that the reset
 * task leaves.
 */
package app.map.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Counts the library's use in an "sdk-usage" section, kept on the device in an archive. At start a
 * ResetUsageTask loads the stored state; a FlushUsageTask then runs once a day after the last flush,
 * logs the section and starts a new one.
 */
class UsageReporter {
    static final String TAG = "UsageReporter";
    static final String ARCHIVE = "UsageReporter.archive";
    /**
     * One day, i.e. 86,400,000 ms.
     */
    static final long FLUSH_INTERVAL = TimeUnit.DAYS.toMillis(1);

    /**
     * The state fields are package-visible so the tasks and Tracker can use them directly. They
     * should only be touched on the executor.
     */
    JSONObject usageData;
    JSONObject deviceInfo;
    JSONObject appInfo;
    Date lastFlushDate;
    Date sessionStart;
    boolean active;
    int flushCount;

    /**
     * One thread, so the queued tasks and the scheduled flush never run at the same time.
     */
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Context context;
    private final ObjectStore archive;
    private ScheduledFuture<?> pendingFlush;

    UsageReporter(Context context) {
        this.context = context.getApplicationContext();
        archive = new ObjectStore(this.context);
        // Queued ahead of schedule(), so the delay is computed from the flush date the reset task
        // leaves.
        executor.execute(new ResetUsageTask(this));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                schedule();
            }
        });
    }

    /** A part that is missing or unreadable stays null. */
    void load() {
        Object stored = archive.load(ARCHIVE);
        // Nothing stored, or not a String, leaves every field as it was.
        if (!(stored instanceof String)) {
            return;
        }
        try {
            JSONObject state = new JSONObject((String) stored);
            usageData = state.optJSONObject("usage");
            deviceInfo = state.optJSONObject("device");
            appInfo = state.optJSONObject("app");
            // A missing lastFlush gives null, and schedule() then waits a full interval from now.
            lastFlushDate = state.has("lastFlush") ? new Date(state.getLong("lastFlush")) : null;
            // A missing sessionStart falls back to the current time.
            sessionStart = new Date(state.optLong("sessionStart", System.currentTimeMillis()));
            active = state.optBoolean("active");
            flushCount = state.optInt("flushCount");
        } catch (JSONException e) {
            Logger.error(TAG, "Couldn't load sdk-usage", e);
        }
    }

    /**
     * Starts a new usage section: empty counts, fresh device and app details, a flush time of now,
     * and a count of 0, then persists it all. sessionStart and active are left as they are.
     */
    void reset() {
        usageData = new JSONObject();
        prepare();
        lastFlushDate = new Date();
        flushCount = 0;
        store();
    }

    /** Takes the device and app details afresh. */
    void prepare() {
        try {
            deviceInfo = new JSONObject().put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL)
                    .put("sdk", Build.VERSION.SDK_INT);
            appInfo = new JSONObject().put("package", context.getPackageName());
            // If the package info cannot be read, appInfo keeps the package name but gets no
            // version.
            appInfo.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "Couldn't read device or app details", e);
        }
    }

    void increment(JSONObject section, String key) throws JSONException {
        add(section, key, 1);
    }

    void add(JSONObject section, String key, int n) throws JSONException {
        // optInt gives 0 for an absent key. The first add of 1 stores 1, and the next stores 2.
        section.put(key, section.optInt(key) + n);
    }

    /** The usage record stays on the device: it goes to the log. */
    void record() throws JSONException {
        JSONObject report = new JSONObject().put("device", deviceInfo).put("app", appInfo)
                .put("sessionStart", sessionStart.getTime()).put("sdk-usage", usageData.getJSONObject("sdk-usage"));
        Logger.info(TAG, report.toString());
    }

    void store() {
        try {
            JSONObject state = new JSONObject().put("usage", usageData).put("device", deviceInfo).put("app", appInfo)
                    .put("lastFlush", lastFlushDate.getTime()).put("sessionStart", sessionStart.getTime())
                    .put("active", active).put("flushCount", flushCount);
            // Saved as a single JSON string under ARCHIVE, the form load() expects.
            archive.save(state.toString(), ARCHIVE);
        } catch (JSONException e) {
            Logger.error(TAG, "Couldn't store sdk-usage", e);
        }
    }

    /** Runs the next flush one interval after the last one. */
    synchronized void schedule() {
        // cancel(false) leaves a flush that is already running alone. Only the newest schedule
        // stays pending.
        if (pendingFlush != null) {
            pendingFlush.cancel(false);
        }
        // With the last flush at time T, the flush is due at T + 1 day. If that is already past,
        // the delay clamps to 0 and it runs at once.
        long due = (lastFlushDate == null ? System.currentTimeMillis() : lastFlushDate.getTime()) + FLUSH_INTERVAL;
        pendingFlush = executor.schedule(new FlushUsageTask(this), Math.max(0, due - System.currentTimeMillis()),
                TimeUnit.MILLISECONDS);
    }
}
