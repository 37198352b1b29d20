/*
 * Takes the bitmap out of a marker Image once at decode time and returns that same bitmap from
 * each toBitmap call.
 */
package app.map.view;

import android.graphics.Bitmap;

import com.here.android.mpa.common.Image;

/** The bitmap behind a marker's icon. */
final class IconDecoder {
    private final Bitmap bitmap;

    private IconDecoder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    static IconDecoder decode(Image image) {
        return new IconDecoder(image.getBitmap());
    }

    Bitmap toBitmap() {
        return bitmap;
    }
}
