package app.map.view;

import android.graphics.PointF;
import android.view.animation.Interpolator;

/** The easing curve through four control points from (0, 0) to (1, 1): the y at the curve's x = input. */
final class CubicBezier implements Interpolator {
    private final PointF p0, p1, p2, p3;

    CubicBezier(PointF p0, PointF p1, PointF p2, PointF p3) {
        this.p0 = p0;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    private static double at(double s, float a, float b, float c, float d) {
        double r = 1 - s;
        return r * r * r * a + 3 * r * r * s * b + 3 * r * s * s * c + s * s * s * d;
    }

    @Override
    public float getInterpolation(float input) {
        // x grows with s on such a curve, so halving finds the s whose x is the input.
        double lo = 0, hi = 1, s = input;
        for (int i = 0; i < 50; i++) {
            s = (lo + hi) / 2;
            if (at(s, p0.x, p1.x, p2.x, p3.x) < input) {
                lo = s;
            } else {
                hi = s;
            }
        }
        return (float) at(s, p0.y, p1.y, p2.y, p3.y);
    }
}
