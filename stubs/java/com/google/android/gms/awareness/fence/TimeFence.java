// Stand-in for Google Play services' TimeFence: true while the clock is within [start, end).
package com.google.android.gms.awareness.fence;

import android.location.Location;

/**
 * True from the start time up to, but not including, the stop time, judged on the clock value
 * passed in; proximaMudanca returns the next of these boundaries.
 */
public final class TimeFence extends AwarenessFence {
    private final long inicio, fim;

    private TimeFence(long inicio, long fim) {
        this.inicio = inicio;
        this.fim = fim;
    }

    public static AwarenessFence inInterval(long startTimeMillis, long stopTimeMillis) {
        return new TimeFence(startTimeMillis, stopTimeMillis);
    }

    @Override
    int estado(Location atual, Location anterior, long agora) {
        return agora >= inicio && agora < fim ? FenceState.TRUE : FenceState.FALSE;
    }

    @Override
    long proximaMudanca(long agora) {
        if (agora < inicio) return inicio;
        if (agora < fim) return fim;
        return Long.MAX_VALUE;
    }
}
