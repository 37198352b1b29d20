// Stand-in for Google Play services' AwarenessFence: a fence whose state (FenceState.TRUE/FALSE/UNKNOWN) is worked
// out from the current and previous fix and the clock; and/or combine fences.
package com.google.android.gms.awareness.fence;

import android.location.Location;

public abstract class AwarenessFence {
    abstract int estado(Location atual, Location anterior, long agora);

    // the next time at which the state may change with no new fix
    long proximaMudanca(long agora) {
        return Long.MAX_VALUE;
    }

    public static AwarenessFence and(AwarenessFence... fences) {
        return new Combinada(true, fences);
    }

    public static AwarenessFence or(AwarenessFence... fences) {
        return new Combinada(false, fences);
    }

    private static final class Combinada extends AwarenessFence {
        private final boolean todas;
        private final AwarenessFence[] cercas;

        Combinada(boolean todas, AwarenessFence[] cercas) {
            this.todas = todas;
            this.cercas = cercas;
        }

        @Override
        int estado(Location atual, Location anterior, long agora) {
            boolean decide = false, desconhecido = false;
            for (AwarenessFence c : cercas) {
                int e = c.estado(atual, anterior, agora);
                if (e == FenceState.UNKNOWN) desconhecido = true;
                else if ((e == FenceState.TRUE) != todas) decide = true;
            }
            if (decide) return todas ? FenceState.FALSE : FenceState.TRUE;
            if (desconhecido) return FenceState.UNKNOWN;
            return todas ? FenceState.TRUE : FenceState.FALSE;
        }

        @Override
        long proximaMudanca(long agora) {
            long proxima = Long.MAX_VALUE;
            for (AwarenessFence c : cercas) proxima = Math.min(proxima, c.proximaMudanca(agora));
            return proxima;
        }
    }
}
