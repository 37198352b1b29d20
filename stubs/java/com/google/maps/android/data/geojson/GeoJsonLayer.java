// Stand-in for android-maps-utils' GeoJsonLayer: reads a FeatureCollection (org.json) into features and, on
// addLayerToMap, adds them to the map stand-in (points as markers, lines and polygon outlines as polylines).
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Features are parsed when the layer is built and drawn only on addLayerToMap; GeometryCollection
 * and unknown types are skipped when drawing, though the library draws collections.
 */
public class GeoJsonLayer {
    private final GoogleMap mapa;
    private final List<GeoJsonFeature> elementos = new ArrayList<>();

    public GeoJsonLayer(GoogleMap map, JSONObject geoJsonFile) {
        mapa = map;
        JSONArray lista = geoJsonFile.optJSONArray("features");
        for (int i = 0; lista != null && i < lista.length(); i++) {
            JSONObject f = lista.optJSONObject(i);
            if (f == null) continue;
            Map<String, String> propriedades = new HashMap<>();
            JSONObject p = f.optJSONObject("properties");
            if (p != null) {
                for (Iterator<String> k = p.keys(); k.hasNext(); ) {
                    String chave = k.next();
                    propriedades.put(chave, p.isNull(chave) ? null : p.opt(chave).toString());
                }
            }
            JSONObject g = f.optJSONObject("geometry");
            GeoJsonGeometry geometria = null;
            if (g != null) {
                String tipo = g.optString("type");
                JSONArray c = g.optJSONArray("coordinates");
                geometria = "LineString".equals(tipo) ? new GeoJsonLineString(c) : new GeoJsonGeometry(tipo, c);
            }
            elementos.add(new GeoJsonFeature(propriedades, geometria));
        }
    }

    public Iterable<GeoJsonFeature> getFeatures() {
        return elementos;
    }

    public void addLayerToMap() {
        for (GeoJsonFeature f : elementos) {
            GeoJsonGeometry g = f.getGeometry();
            if (g == null || g.coordenadas == null) continue;
            JSONArray c = g.coordenadas;
            switch (g.tipo) {
                case "Point":
                    marcador(f, c);
                    break;
                case "MultiPoint":
                    for (int i = 0; i < c.length(); i++) marcador(f, c.optJSONArray(i));
                    break;
                case "LineString":
                    linha(pontos(c), f.estiloLinha.cor, 10);
                    break;
                case "MultiLineString":
                    for (int i = 0; i < c.length(); i++) linha(pontos(c.optJSONArray(i)), f.estiloLinha.cor, 10);
                    break;
                // Each ring is drawn as a polyline in the outline colour and width, and the fill
                // colour is never used, whereas the library adds a filled polygon.
                case "Polygon":
                    for (int i = 0; i < c.length(); i++)
                        linha(pontos(c.optJSONArray(i)), f.estiloPoligono.corLinha, f.estiloPoligono.larguraLinha);
                    break;
                case "MultiPolygon":
                    for (int i = 0; i < c.length(); i++)
                        for (int j = 0; j < c.optJSONArray(i).length(); j++)
                            linha(pontos(c.optJSONArray(i).optJSONArray(j)), f.estiloPoligono.corLinha, f.estiloPoligono.larguraLinha);
                    break;
                default:
                    break;
            }
        }
    }

    private void marcador(GeoJsonFeature f, JSONArray ponto) {
        GeoJsonPointStyle e = f.estiloPonto;
        mapa.addMarker(new MarkerOptions().position(new LatLng(ponto.optDouble(1), ponto.optDouble(0)))
                .title(e.titulo).snippet(e.descricao).icon(e.icone));
    }

    private void linha(List<LatLng> pontos, int cor, float largura) {
        PolylineOptions linha = new PolylineOptions().color(cor).width(largura);
        for (LatLng p : pontos) linha.add(p);
        mapa.addPolyline(linha);
    }

    // GeoJSON positions are [longitude, latitude]
    static ArrayList<LatLng> pontos(JSONArray c) {
        ArrayList<LatLng> pontos = new ArrayList<>();
        for (int i = 0; c != null && i < c.length(); i++) {
            JSONArray p = c.optJSONArray(i);
            if (p != null) pontos.add(new LatLng(p.optDouble(1), p.optDouble(0)));
        }
        return pontos;
    }
}
