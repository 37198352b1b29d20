// Stand-in for Google Play services' SettingsClient: a settings check passes when a LocationManager provider is
// enabled, else fails with a ResolvableApiException (RESOLUTION_REQUIRED) that opens the location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context contexto;

    SettingsClient(Context context) {
        contexto = context.getApplicationContext();
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE);
        for (String fornecedor : lm.getProviders(true)) {
            // Passes whenever any non-passive provider is enabled, whatever the request asks; the
            // real check weighs each request's priority and needs.
            if (!LocationManager.PASSIVE_PROVIDER.equals(fornecedor)) return Tasks.forResult(new LocationSettingsResponse());
        }
        PendingIntent definicoes = PendingIntent.getActivity(contexto, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "location is off", definicoes)));
    }
}
