// Stand-in for the map SDK's MapObject (com.here.android.mpa.mapping): the public face of an
// app.map.view.MapObjectBase implementation, which it registers for the library's lookups.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.ViewObject;

import app.map.view.MapObjectBase;

public abstract class MapObject extends ViewObject {
    public enum Type { MARKER, CONTAINER, ROUTE }

    static {
        MapObjectBase.setAccessor(o -> o.impl);
    }

    private final Type type;
    final MapObjectBase impl;

    protected MapObject(Type type, MapObjectBase impl) {
        this.type = type;
        this.impl = impl;
    }

    public Type getType() {
        return type;
    }

    public void setZIndex(int zIndex) {
        impl.setZIndex(zIndex);
    }

    public int getZIndex() {
        return impl.getZIndex();
    }

    public void setVisible(boolean visible) {
        impl.setVisible(visible);
    }
}
