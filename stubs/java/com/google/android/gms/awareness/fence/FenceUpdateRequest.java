// Stand-in for Google Play services' FenceUpdateRequest and its Builder: fences to add (key, fence, PendingIntent)
// and keys to remove, applied in order.
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.List;

public final class FenceUpdateRequest {
    final List<Cerca> operacoes;

    private FenceUpdateRequest(List<Cerca> operacoes) {
        this.operacoes = operacoes;
    }

    // one operation: a removal when cerca is null; estado is the last state sent for a registered fence
    static final class Cerca {
        final String chave;
        final AwarenessFence cerca;
        final PendingIntent intencao;
        int estado = FenceState.UNKNOWN;

        Cerca(String chave, AwarenessFence cerca, PendingIntent intencao) {
            this.chave = chave;
            this.cerca = cerca;
            this.intencao = intencao;
        }
    }

    public static final class Builder {
        private final List<Cerca> operacoes = new ArrayList<>();

        public Builder addFence(String fenceKey, AwarenessFence fence, PendingIntent pendingIntent) {
            operacoes.add(new Cerca(fenceKey, fence, pendingIntent));
            return this;
        }

        public Builder removeFence(String fenceKey) {
            operacoes.add(new Cerca(fenceKey, null, null));
            return this;
        }

        public FenceUpdateRequest build() {
            return new FenceUpdateRequest(operacoes);
        }
    }
}
