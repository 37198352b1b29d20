package app.map.view;

/** Route line widths in pixels for a scale: wider as the map zooms in. */
final class RouteWidthCalculator {
    private static int tileSize = 256;

    private RouteWidthCalculator() {
    }

    /** The tile size that scales are measured in; 0 (no renderer yet) keeps the last one. */
    static void update(int size) {
        if (size > 0) {
            tileSize = size;
        }
    }

    /** Primary and secondary widths: zoom 12 gives 8 and 5 px, within 3..16 and 2..10. */
    static int[] calculate(int scale) {
        double zoom = Math.log((double) scale / tileSize) / Math.log(2);
        int primary = (int) Math.round(Math.max(3, Math.min(16, zoom - 4)));
        return new int[]{primary, Math.max(2, primary * 2 / 3)};
    }
}
