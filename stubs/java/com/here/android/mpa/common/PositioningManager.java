// Stand-in for the map SDK's PositioningManager (com.here.android.mpa.common), a device service not served here:
// it hands on to android.location.LocationManager for the last known fix, newest of the enabled providers.
package com.here.android.mpa.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.map.view.AppContext;

public class PositioningManager {
    private static final PositioningManager instance = new PositioningManager();

    public interface OnPositionChangedListener {
        void onPositionUpdated(GeoPosition position);
    }

    public static PositioningManager getInstance() {
        return instance;
    }

    /** Null when no provider has a fix or the app may not read it. */
    public GeoPosition getLastKnownPosition() {
        LocationManager manager = (LocationManager) AppContext.get().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best == null ? null : new GeoPosition(new GeoCoordinate(best.getLatitude(), best.getLongitude()));
    }
}
