/*
 * Loads the reporter's saved state. If usage data, device info, app info or last flush date is
 * missing, it starts a fresh inactive session and resets the reporter.
 */
package app.map.view;

import java.util.Date;

class ResetUsageTask implements Runnable {
    final UsageReporter reporter;

    ResetUsageTask(final UsageReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void run() {
        reporter.load();
        if (reporter.usageData == null || reporter.deviceInfo == null || reporter.appInfo == null || reporter.lastFlushDate == null) {
            reporter.sessionStart = new Date();
            reporter.active = false;
            reporter.reset();
        }
    }
}
