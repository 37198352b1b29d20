package app.map.view;

/** The redraw asked for once a gesture has ended, dropped when the camera moves again first. */
final class DeferredUpdateTask implements Runnable {
    private final HereMapView map;

    DeferredUpdateTask(HereMapView map) {
        this.map = map;
    }

    @Override
    public void run() {
        map.requestRedraw();
    }
}
