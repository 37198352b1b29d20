// Stand-in for the map SDK's PositionIndicator (com.here.android.mpa.mapping): the public face of an
// app.map.view.PositionIndicatorImpl, which it registers for the library's wrapping.
package com.here.android.mpa.mapping;

import app.map.view.PositionIndicatorImpl;

public final class PositionIndicator {
    static {
        PositionIndicatorImpl.setCreator(PositionIndicator::new);
    }

    private final PositionIndicatorImpl impl;

    private PositionIndicator(PositionIndicatorImpl impl) {
        this.impl = impl;
    }
}
