// Stand-in for Google Play services' FusedLocationProviderClient: hands on to android.location.LocationManager
// (last known fix of the enabled providers; updates of every provider forwarded to the callback on its looper).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager lm;
    private final Map<LocationCallback, LocationListener> ouvintes = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        Location ultima = null;
        try {
            for (String fornecedor : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(fornecedor);
                // Newest last fix across enabled providers; the real client reports the fused
                // provider's own last fix.
                if (l != null && (ultima == null || l.getTime() > ultima.getTime())) ultima = l;
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(ultima);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener ouvinte = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }
        };
        ouvintes.put(callback, ouvinte);
        try {
            for (String fornecedor : lm.getAllProviders()) {
                if (LocationManager.PASSIVE_PROVIDER.equals(fornecedor)) continue;
                // Only the fastest interval and smallest displacement reach LocationManager;
                // interval and priority, which the real client uses, are dropped.
                lm.requestLocationUpdates(fornecedor, request.intervaloMinimo, request.deslocamento, ouvinte,
                        looper != null ? looper : Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener ouvinte = ouvintes.remove(callback);
        if (ouvinte != null) lm.removeUpdates(ouvinte);
        return Tasks.forResult(null);
    }
}
