// Stand-in for the Google Maps SDK's Dot: a dot in a line's stroke pattern.
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
        super(0);
    }
}
