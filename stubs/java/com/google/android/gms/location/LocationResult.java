// Stand-in for Google Play services' LocationResult: the fix handed to a LocationCallback.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location localizacao;

    LocationResult(Location localizacao) {
        this.localizacao = localizacao;
    }

    public Location getLastLocation() {
        return localizacao;
    }
}
