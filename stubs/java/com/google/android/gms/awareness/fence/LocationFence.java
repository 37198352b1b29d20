// Stand-in for Google Play services' LocationFence: inside a circle (for at least a dwell time), or entering or
// exiting it between the previous fix and the current one.
package com.google.android.gms.awareness.fence;

import android.location.Location;

/**
 * Works out the state from the current fix and the previous one. An in fence turns true once fixes
 * have stayed within the radius for the dwell time, timed from the first fix inside and reset by
 * any fix outside. Entering and exiting fences are true only on the fix that crosses the edge.
 */
public final class LocationFence extends AwarenessFence {
    private static final int DENTRO = 0, ENTRAR = 1, SAIR = 2;
    private final int tipo;
    private final double latitude, longitude, raio;
    private final long permanencia;
    private long dentroDesde = -1;

    private LocationFence(int tipo, double latitude, double longitude, double raio, long permanencia) {
        this.tipo = tipo;
        this.latitude = latitude;
        this.longitude = longitude;
        this.raio = raio;
        this.permanencia = permanencia;
    }

    public static AwarenessFence in(double latitude, double longitude, double radius, long dwellTimeMillis) {
        return new LocationFence(DENTRO, latitude, longitude, radius, dwellTimeMillis);
    }

    public static AwarenessFence entering(double latitude, double longitude, double radius) {
        return new LocationFence(ENTRAR, latitude, longitude, radius, 0);
    }

    public static AwarenessFence exiting(double latitude, double longitude, double radius) {
        return new LocationFence(SAIR, latitude, longitude, radius, 0);
    }

    private boolean dentro(Location l) {
        float[] distancia = new float[1];
        Location.distanceBetween(latitude, longitude, l.getLatitude(), l.getLongitude(), distancia);
        return distancia[0] <= raio;
    }

    @Override
    int estado(Location atual, Location anterior, long agora) {
        if (atual == null) return FenceState.UNKNOWN;
        boolean estaDentro = dentro(atual);
        if (tipo == DENTRO) {
            if (!estaDentro) {
                dentroDesde = -1;
                return FenceState.FALSE;
            }
            if (dentroDesde < 0) dentroDesde = agora;
            return agora - dentroDesde >= permanencia ? FenceState.TRUE : FenceState.FALSE;
        }
        if (anterior == null) return FenceState.FALSE;
        boolean estavaDentro = dentro(anterior);
        boolean passou = tipo == ENTRAR ? estaDentro && !estavaDentro : estavaDentro && !estaDentro;
        return passou ? FenceState.TRUE : FenceState.FALSE;
    }

    @Override
    long proximaMudanca(long agora) {
        if (tipo == DENTRO && dentroDesde >= 0 && agora - dentroDesde < permanencia) return dentroDesde + permanencia;
        return Long.MAX_VALUE;
    }
}
