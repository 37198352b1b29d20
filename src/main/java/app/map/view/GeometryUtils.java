package app.map.view;

import android.graphics.PointF;

final class GeometryUtils {
    private GeometryUtils() {
    }

    /** The point where segments a1-a2 and b1-b2 meet, ends included; null when they don't or are parallel. */
    static PointF segmentIntersection(PointF a1, PointF a2, PointF b1, PointF b2) {
        float ax = a2.x - a1.x, ay = a2.y - a1.y;
        float bx = b2.x - b1.x, by = b2.y - b1.y;
        float d = ax * by - ay * bx;
        if (d == 0) {
            return null;
        }
        float cx = b1.x - a1.x, cy = b1.y - a1.y;
        float t = (cx * by - cy * bx) / d;
        float u = (cx * ay - cy * ax) / d;
        if (t < 0 || t > 1 || u < 0 || u > 1) {
            return null;
        }
        return new PointF(a1.x + t * ax, a1.y + t * ay);
    }
}
