package app.map.view;

/** Owns the one tracker, fed into a usage reporter on the application context. */
final class TrackerFactory {
    private static Tracker tracker;

    private TrackerFactory() {
    }

    static synchronized Tracker create() {
        if (tracker == null) {
            tracker = new Tracker(new UsageReporter(AppContext.get()));
        }
        return tracker;
    }
}
