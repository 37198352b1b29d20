// Stand-in for the Google Maps SDK's CameraUpdate: a camera change, worked out against the map when it is applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng alvo;
    private final float zoom;
    private final CameraPosition posicao;
    private final LatLngBounds limites;
    private final int largura, altura, margem;

    CameraUpdate(LatLng alvo, float zoom, CameraPosition posicao, LatLngBounds limites, int largura, int altura, int margem) {
        this.alvo = alvo;
        this.zoom = zoom;
        this.posicao = posicao;
        this.limites = limites;
        this.largura = largura;
        this.altura = altura;
        this.margem = margem;
    }

    CameraPosition aplicar(CameraPosition atual, int larguraMapa, int alturaMapa, float densidade) {
        if (posicao != null) return posicao;
        if (limites == null)
            return new CameraPosition(alvo, Float.isNaN(zoom) ? atual.zoom : zoom, atual.tilt, atual.bearing);
        int w = largura > 0 ? largura : larguraMapa;
        int h = altura > 0 ? altura : alturaMapa;
        if (w <= 0 || h <= 0) throw new IllegalStateException("map view has no size yet");
        LatLng sw = limites.southwest, ne = limites.northeast;
        // 256 dp per world width at zoom 0 (Web Mercator)
        double zLon = log2((w - 2.0 * margem) / densidade * 360 / (256 * (ne.longitude - sw.longitude)));
        double zLat = log2((h - 2.0 * margem) / densidade * 2 * Math.PI / (256 * (mercator(ne.latitude) - mercator(sw.latitude))));
        // Zoom is held to a fixed 2–21 range; the SDK bounds it by the map's own minimum and
        // maximum zoom.
        float z = (float) Math.max(2, Math.min(21, Math.min(zLon, zLat)));
        LatLng centro = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        return new CameraPosition(centro, z, atual.tilt, atual.bearing);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}
