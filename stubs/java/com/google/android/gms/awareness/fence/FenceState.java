// Stand-in for Google Play services' FenceState: reads a fence's key and state from the Intent the fence client sent.
package com.google.android.gms.awareness.fence;

import android.content.Intent;

public class FenceState {
    public static final int UNKNOWN = 0;
    public static final int FALSE = 1;
    public static final int TRUE = 2;

    private static final String CHAVE = "com.google.android.gms.awareness.fence.KEY";
    private static final String ATUAL = "com.google.android.gms.awareness.fence.CURRENT";
    private static final String ANTERIOR = "com.google.android.gms.awareness.fence.PREVIOUS";

    private final String chave;
    private final int atual;

    private FenceState(String chave, int atual) {
        this.chave = chave;
        this.atual = atual;
    }

    public static FenceState extract(Intent intent) {
        return new FenceState(intent.getStringExtra(CHAVE), intent.getIntExtra(ATUAL, UNKNOWN));
    }

    public String getFenceKey() {
        return chave;
    }

    public int getCurrentState() {
        return atual;
    }

    // the extras the fence client adds to a fence's PendingIntent
    static Intent extras(String chave, int atual, int anterior) {
        return new Intent().putExtra(CHAVE, chave).putExtra(ATUAL, atual).putExtra(ANTERIOR, anterior);
    }
}
