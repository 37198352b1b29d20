// Stand-in for Google Play services' LocationSettingsRequest and its Builder: the requests whose settings are checked.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {
    final List<LocationRequest> pedidos;

    private LocationSettingsRequest(List<LocationRequest> pedidos) {
        this.pedidos = pedidos;
    }

    public static final class Builder {
        private final List<LocationRequest> pedidos = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            pedidos.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(pedidos);
        }
    }
}
