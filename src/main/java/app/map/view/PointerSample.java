package app.map.view;

import android.graphics.PointF;

/** A pointer's screen position, with the id of the pointer it was taken from. */
final class PointerSample {
    private float x;
    private float y;
    private int pointerId;

    PointerSample(float x, float y, int pointerId) {
        set(x, y, pointerId);
    }

    void set(float x, float y, int pointerId) {
        this.x = x;
        this.y = y;
        this.pointerId = pointerId;
    }

    PointF getPoint() {
        return new PointF(x, y);
    }

    double distanceTo(PointerSample other) {
        return Math.hypot(other.x - x, other.y - y);
    }
}
