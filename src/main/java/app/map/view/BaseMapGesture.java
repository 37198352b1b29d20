package app.map.view;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.animation.Interpolator;

/**
 * The kinetic part of the map's gestures: the pointer velocity recorded while panning carries the
 * map on after release, slowing along the interpolator's curve, one step per drawn frame.
 */
abstract class BaseMapGesture {
    static final long KINETIC_MILLIS = 1000;
    PointerSample lastPointer;
    Interpolator interpolator;
    long lastEventTime;
    boolean touchActive;
    private float velocityX;
    private float velocityY;
    private boolean kinetic;
    private long kineticStart;
    private long lastFrame;
    private PointerSample kineticPointer;

    /** Pixels per millisecond. */
    void recordVelocity(float vx, float vy) {
        velocityX = vx;
        velocityY = vy;
    }

    void resetGesture() {
        kinetic = false;
        velocityX = 0;
        velocityY = 0;
    }

    synchronized void startKineticPanning() {
        if (velocityX == 0 && velocityY == 0) {
            return;
        }
        PointF start = lastPointer.getPoint();
        kineticPointer = new PointerSample(start.x, start.y, -1);
        kineticStart = lastFrame = SystemClock.uptimeMillis();
        kinetic = true;
    }

    protected synchronized void stopKineticPanning() {
        resetGesture();
        touchActive = false;
    }

    /** One step of a running fling: the distance the decayed velocity covers since the last frame. */
    synchronized void onDraw() {
        if (!kinetic) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        float done = Math.min(1f, (now - kineticStart) / (float) KINETIC_MILLIS);
        float factor = (1 - interpolator.getInterpolation(done)) * (now - lastFrame);
        lastFrame = now;
        PointF from = kineticPointer.getPoint();
        PointerSample next = new PointerSample(from.x + velocityX * factor, from.y + velocityY * factor, -1);
        onPointersMoved(kineticPointer, next);
        kineticPointer = next;
        if (done >= 1) {
            resetGesture();
        }
    }

    protected abstract void onPointersMoved(PointerSample previous, PointerSample current);
}
