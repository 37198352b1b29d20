// Stand-in for Google Play services' LocationCallback: receives the fixes asked for with requestLocationUpdates.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
