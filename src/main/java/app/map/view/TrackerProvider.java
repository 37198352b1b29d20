package app.map.view;

/** The same tracker as TrackerFactory's, under the name the search requests use. */
final class TrackerProvider {
    private TrackerProvider() {
    }

    static Tracker getTracker() {
        return TrackerFactory.create();
    }
}
