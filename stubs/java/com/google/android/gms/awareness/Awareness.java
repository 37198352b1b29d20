// Stand-in for Google Play services' Awareness API: hands out the application's fence client stand-in.
package com.google.android.gms.awareness;

import android.content.Context;

import com.google.android.gms.awareness.fence.FenceClient;

public final class Awareness {
    private Awareness() {
    }

    public static FenceClient getFenceClient(Context context) {
        return FenceClient.daAplicacao(context);
    }
}
