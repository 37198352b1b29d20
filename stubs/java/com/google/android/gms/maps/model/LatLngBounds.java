// Stand-in for the Google Maps SDK's LatLngBounds and its Builder: a box from its south-west and north-east corners.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder {
        private double sul = Double.POSITIVE_INFINITY, norte = Double.NEGATIVE_INFINITY;
        private double oeste = Double.POSITIVE_INFINITY, este = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng ponto) {
            sul = Math.min(sul, ponto.latitude);
            norte = Math.max(norte, ponto.latitude);
            // Plain min/max here; the SDK picks the narrower longitude span, which may cross the
            // 180th meridian.
            oeste = Math.min(oeste, ponto.longitude);
            este = Math.max(este, ponto.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (sul > norte) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(sul, oeste), new LatLng(norte, este));
        }
    }
}
