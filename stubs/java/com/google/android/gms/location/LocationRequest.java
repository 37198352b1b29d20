// Stand-in for Google Play services' LocationRequest: interval, fastest interval, smallest displacement and priority.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long intervalo, intervaloMinimo;
    float deslocamento;
    int prioridade = PRIORITY_HIGH_ACCURACY;

    /**
     * Negative values are stored as given; the real setters reject them with
     * IllegalArgumentException.
     */
    public LocationRequest setInterval(long millis) {
        intervalo = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        intervaloMinimo = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        deslocamento = meters;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        prioridade = priority;
        return this;
    }
}
