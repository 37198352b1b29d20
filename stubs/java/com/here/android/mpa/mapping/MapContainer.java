// Stand-in for the map SDK's MapContainer (com.here.android.mpa.mapping): map objects handled as one,
// behind it an app.map.view.MapObjectGroup that sets its own visibility and z index on them.
package com.here.android.mpa.mapping;

import java.util.List;

import app.map.view.MapObjectGroup;

public class MapContainer extends MapObject {

    public MapContainer() {
        super(Type.CONTAINER, new MapObjectGroup(true));
    }

    public List<MapObject> getAllMapObjects() {
        return ((MapObjectGroup) impl).getObjects();
    }
}
