// Stand-in for the map SDK's MapMarker (com.here.android.mpa.mapping): a map object at one coordinate with an
// optional icon, behind it an app.map.view.MapObjectImpl.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;

import java.util.Collections;

import app.map.view.MapObjectImpl;

public class MapMarker extends MapObject {

    public MapMarker(GeoCoordinate coordinate) {
        super(Type.MARKER, new MapObjectImpl(Collections.singletonList(coordinate)));
    }

    /** Nothing here opens an info bubble. */
    public boolean isInfoBubbleVisible() {
        return false;
    }

    public void hideInfoBubble() {
    }

    public MapMarker setIcon(Image icon) {
        ((MapObjectImpl) impl).setIcon(icon);
        return this;
    }

    public Image getIcon() {
        return ((MapObjectImpl) impl).getIcon();
    }
}
