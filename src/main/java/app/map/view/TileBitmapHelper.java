package app.map.view;

import android.graphics.Bitmap;

final class TileBitmapHelper {
    private TileBitmapHelper() {
    }

    /** A blank one-pixel bitmap in the source's pixel layout, shown where a tile has nothing to draw. */
    static Bitmap create(Bitmap.Config bitmapConfig) {
        return Bitmap.createBitmap(1, 1, bitmapConfig);
    }
}
