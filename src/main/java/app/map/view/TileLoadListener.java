/*
 * Receives the events a tile request forwards from the tile store, one method per outcome.
 */
package app.map.view;

interface TileLoadListener {
    void loadComplete(TileRequest request);

    void loadFailed(TileRequest request);

    void loadStart(TileRequest request);

    void loadTimeout(TileRequest request);
}
