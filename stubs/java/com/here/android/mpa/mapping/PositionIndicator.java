// Stand-in for the map SDK's PositionIndicator (com.here.android.mpa.mapping): the public face of an
// app.map.view.PositionIndicatorFactory, which it registers for the library's wrapping.
package com.here.android.mpa.mapping;

import app.map.view.PositionIndicatorFactory;

public final class PositionIndicator {
    static {
        PositionIndicatorFactory.setCreator(PositionIndicator::new);
    }

    private final PositionIndicatorFactory impl;

    private PositionIndicator(PositionIndicatorFactory impl) {
        this.impl = impl;
    }
}
