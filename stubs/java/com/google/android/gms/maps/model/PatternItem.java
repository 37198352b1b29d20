// Stand-in for the Google Maps SDK's PatternItem: one element (dot, dash or gap) of a line's stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
    final float comprimento;

    PatternItem(float comprimento) {
        this.comprimento = comprimento;
    }
}
