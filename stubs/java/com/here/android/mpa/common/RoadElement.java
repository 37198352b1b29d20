// Stand-in for the map SDK's RoadElement (com.here.android.mpa.common): the public face of
// app.map.view.RoadElementBuilder, with the enums it uses.
package com.here.android.mpa.common;

import app.map.view.RoadElementBuilder;

public final class RoadElement {
    public enum Attribute {
        FERRY, DIRT_ROAD, NO_THROUGH_TRAFFIC, CARPOOL, HIGHWAY, EXPLICATION, CAR_SHUTTLE_TRAIN, TOLLROAD, TUNNEL, URBAN
    }

    public enum FormOfWay { UNDEFINED }

    public enum PluralType { NONE }

    static {
        RoadElementBuilder.setFactories(e -> e.impl, RoadElement::new);
    }

    private final RoadElementBuilder impl;

    private RoadElement(RoadElementBuilder impl) {
        this.impl = impl;
    }
}
