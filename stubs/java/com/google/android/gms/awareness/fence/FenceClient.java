// Stand-in for Google Play services' FenceClient (kept in the fence package; the app reaches it only through
// Awareness.getFenceClient): keeps the registered fences by key, evaluates them on LocationManager updates and on
// the clock, and sends a fence's PendingIntent (extras read by FenceState.extract) each time its state changes.
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FenceClient {
    private static FenceClient cliente;
    private final Context contexto;
    private final LocationManager lm;
    private final Handler principal = new Handler(Looper.getMainLooper());
    private final Map<String, FenceUpdateRequest.Cerca> cercas = new LinkedHashMap<>();
    private Location atual, anterior;
    private boolean aOuvir;
    // wall-clock time carried forward on the elapsed-time clock that delayed evaluations run on
    private final long paredeInicial = System.currentTimeMillis(), decorridoInicial = SystemClock.elapsedRealtime();

    private final LocationListener ouvinte = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            anterior = atual;
            atual = location;
            avaliar();
        }
    };

    private final Runnable relogio = new Runnable() {
        @Override
        public void run() {
            avaliar();
        }
    };

    private FenceClient(Context contexto) {
        this.contexto = contexto;
        lm = (LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE);
    }

    // one client per application
    public static synchronized FenceClient daAplicacao(Context context) {
        Context aplicacao = context.getApplicationContext();
        if (cliente == null || cliente.contexto != aplicacao) cliente = new FenceClient(aplicacao);
        return cliente;
    }

    /**
     * Applies the operations and evaluates the fences at once, so a changed fence's PendingIntent
     * is sent before this returns. The returned Task is already complete here, whereas
     * updateFences in Play services completes later.
     */
    public Task<Void> updateFences(FenceUpdateRequest request) {
        for (FenceUpdateRequest.Cerca c : request.operacoes) {
            if (c.cerca == null) cercas.remove(c.chave);
            else cercas.put(c.chave, c);
        }
        if (cercas.isEmpty()) {
            if (aOuvir) lm.removeUpdates(ouvinte);
            aOuvir = false;
        } else if (!aOuvir) {
            aOuvir = true;
            try {
                for (String fornecedor : lm.getAllProviders()) {
                    if (LocationManager.PASSIVE_PROVIDER.equals(fornecedor)) continue;
                    Location l = lm.getLastKnownLocation(fornecedor);
                    if (atual == null || (l != null && l.getTime() > atual.getTime())) atual = l;
                    lm.requestLocationUpdates(fornecedor, 0, 0, ouvinte, Looper.getMainLooper());
                }
            } catch (SecurityException ignored) {
            }
        }
        avaliar();
        return Tasks.forResult(null);
    }

    private void avaliar() {
        principal.removeCallbacks(relogio);
        long agora = paredeInicial + SystemClock.elapsedRealtime() - decorridoInicial;
        long proxima = Long.MAX_VALUE;
        for (Map.Entry<String, FenceUpdateRequest.Cerca> e : new ArrayList<>(cercas.entrySet())) {
            FenceUpdateRequest.Cerca c = e.getValue();
            int estado = c.cerca.estado(atual, anterior, agora);
            proxima = Math.min(proxima, c.cerca.proximaMudanca(agora));
            if (estado != c.estado) {
                int antes = c.estado;
                c.estado = estado;
                try {
                    c.intencao.send(contexto, 0, FenceState.extras(e.getKey(), estado, antes));
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
        }
        if (proxima != Long.MAX_VALUE) principal.postDelayed(relogio, Math.max(0, proxima - agora));
    }
}
