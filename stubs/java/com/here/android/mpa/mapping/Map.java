// Stand-in for the map SDK's Map (com.here.android.mpa.mapping), which is not served here: only the nested
// types that app.map.view.HereMapView, the map engine behind it, takes and calls.
package com.here.android.mpa.mapping;

public final class Map {
    private Map() {
    }

    public enum Animation { NONE, LINEAR }

    public interface OnSchemeChangedListener {
        void onMapSchemeChanged(String scheme);
    }

    public interface OnTransformListener {
        void onMapTransformStart();

        void onMapTransformEnd(MapState state);
    }

    public interface InfoBubbleAdapter {
    }
}
