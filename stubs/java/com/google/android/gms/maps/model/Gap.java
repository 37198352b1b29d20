// Stand-in for the Google Maps SDK's Gap: a gap of the given length (pixels) in a line's stroke pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public Gap(float length) {
        super(length);
    }
}
