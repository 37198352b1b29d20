// Stand-in for the map SDK's OnMapRenderListener (com.here.android.mpa.mapping), which is not served here: told
// after each frame the map widget's renderer draws.
package com.here.android.mpa.mapping;

public interface OnMapRenderListener {
    /** complete: every tile on screen had its image in this frame. */
    void onPostDraw(boolean complete);
}
