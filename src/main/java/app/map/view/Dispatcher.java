package app.map.view;

/** Runs request work on the UI thread, where AsyncTasks are started. */
final class Dispatcher {
    private Dispatcher() {
    }

    static void dispatch(Runnable r) {
        UiThread.post(r);
    }
}
