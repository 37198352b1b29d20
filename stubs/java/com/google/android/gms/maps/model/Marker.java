// Stand-in for the Google Maps SDK's Marker: a marker kept on the map stand-in until removed or the map is cleared.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions opcoes;
    private final List<Marker> mapa;

    public Marker(MarkerOptions opcoes, List<Marker> mapa) {
        this.opcoes = opcoes;
        this.mapa = mapa;
    }

    public LatLng getPosition() {
        return opcoes.posicao;
    }

    public String getTitle() {
        return opcoes.titulo;
    }

    public String getSnippet() {
        return opcoes.descricao;
    }

    public void remove() {
        mapa.remove(this);
    }
}
