// Stand-in for the map SDK's Image (com.here.android.mpa.common), which is not served here: the picture a map
// marker shows, held as a bitmap.
package com.here.android.mpa.common;

import android.graphics.Bitmap;

public class Image {
    private Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
