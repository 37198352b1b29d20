package app.map.view;

/** Hands a delayed single tap to the gesture handler on the UI thread. */
final class TapDispatchTask implements Runnable {
    private final MapGestureHandler.TapGestureListener.TapTimerTask task;

    TapDispatchTask(MapGestureHandler.TapGestureListener.TapTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.dispatch();
    }
}
