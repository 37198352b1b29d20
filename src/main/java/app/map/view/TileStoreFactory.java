/*
 * Builds a tile store on the application context, so the store keeps no activity alive.
 */
package app.map.view;

import android.content.Context;

final class TileStoreFactory {
    private TileStoreFactory() {
    }

    static TileStore create(Context context) {
        return new TileStore(context.getApplicationContext());
    }
}
