// Stand-in for the Google Maps SDK's Dash: a dash of the given length (pixels) in a line's stroke pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public Dash(float length) {
        super(length);
    }
}
