// Stand-in for the Google Maps SDK's GoogleMap: draws nothing; keeps markers, lines, circles, camera, map type,
// settings and listeners in memory, and calls the camera-idle listener after each camera change. Drawing options
// (traffic, indoor, buildings, my-location layer, padding, info windows) are taken and ignored.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;

        void onCameraMoveStarted(int reason);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Fragment fragmento;
    private final Handler principal = new Handler(Looper.getMainLooper());
    private final List<Marker> marcadores = new ArrayList<>();
    private final List<PolylineOptions> linhas = new ArrayList<>();
    private final List<Circle> circulos = new ArrayList<>();
    private final UiSettings definicoes = new UiSettings();
    private CameraPosition camara = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private LatLngBounds limitesAlvo;
    private int tipo = MAP_TYPE_NORMAL;
    /**
     * These click, long-click, marker-click and move-start listeners are only stored; with no
     * touch input or animation the stub never calls them, while the SDK does.
     */
    private OnMapClickListener ouvinteClique;
    private OnMapLongClickListener ouvinteCliqueLongo;
    private OnMarkerClickListener ouvinteMarcador;
    private OnCameraIdleListener ouvinteParado;
    private OnCameraMoveStartedListener ouvinteMovimento;
    private boolean paradoPendente;

    GoogleMap(Fragment fragmento) {
        this.fragmento = fragmento;
    }

    public void setMapType(int type) {
        tipo = type;
    }

    public int getMapType() {
        return tipo;
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    /**
     * Checks no permission; the SDK throws SecurityException here when location permission is not
     * granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
    }

    public UiSettings getUiSettings() {
        return definicoes;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        ouvinteClique = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        ouvinteCliqueLongo = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        ouvinteMarcador = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        ouvinteParado = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        ouvinteMovimento = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        limitesAlvo = bounds;
        moverPara(camara);
    }

    public CameraPosition getCameraPosition() {
        return camara;
    }

    public void moveCamera(CameraUpdate update) {
        View vista = fragmento.getView();
        Context contexto = fragmento.getContext();
        float densidade = contexto == null ? 1 : contexto.getResources().getDisplayMetrics().density;
        moverPara(update.aplicar(camara, vista == null ? 0 : vista.getWidth(), vista == null ? 0 : vista.getHeight(), densidade));
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once through moveCamera; the SDK animates the camera over time.
        moveCamera(update);
    }

    private void moverPara(CameraPosition nova) {
        LatLng alvo = nova.target;
        if (limitesAlvo != null) {
            alvo = new LatLng(Math.max(limitesAlvo.southwest.latitude, Math.min(limitesAlvo.northeast.latitude, alvo.latitude)),
                    Math.max(limitesAlvo.southwest.longitude, Math.min(limitesAlvo.northeast.longitude, alvo.longitude)));
        }
        camara = new CameraPosition(alvo, nova.zoom, nova.tilt, nova.bearing);
        if (!paradoPendente) {
            paradoPendente = true;
            principal.post(new Runnable() {
                @Override
                public void run() {
                    paradoPendente = false;
                    if (ouvinteParado != null) ouvinteParado.onCameraIdle();
                }
            });
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marcador = new Marker(options, marcadores);
        marcadores.add(marcador);
        return marcador;
    }

    /**
     * Returns nothing, whereas the SDK's addPolyline returns a Polyline handle.
     */
    public void addPolyline(PolylineOptions options) {
        linhas.add(options);
    }

    public Circle addCircle(CircleOptions options) {
        Circle circulo = new Circle(options);
        circulos.add(circulo);
        return circulo;
    }

    public void clear() {
        marcadores.clear();
        linhas.clear();
        circulos.clear();
    }
}
