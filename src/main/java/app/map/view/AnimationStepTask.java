package app.map.view;

/** Plays the frames of a linear camera move, one each frame interval, on the map's handler. */
final class AnimationStepTask implements Runnable {
    static final long FRAME_MILLIS = 16;
    private final HereMapView map;

    AnimationStepTask(HereMapView map) {
        this.map = map;
    }

    @Override
    public void run() {
        if (map.stepAnimation()) {
            map.handler.postDelayed(this, FRAME_MILLIS);
        }
    }
}
