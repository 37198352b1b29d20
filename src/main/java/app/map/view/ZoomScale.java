package app.map.view;

final class ZoomScale {
    private ZoomScale() {
    }

    /** Pixels per world unit at a zoom level with 256 px tiles. */
    static double scaleForZoom(int zoom) {
        return 256 * Math.pow(2, zoom);
    }
}
