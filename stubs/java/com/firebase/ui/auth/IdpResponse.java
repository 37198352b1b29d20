// Stand-in for FirebaseUI's IdpResponse: the sign-in result carried in the returned Intent.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private static final String NOVO = "com.firebase.ui.auth.NOVO_UTILIZADOR";
    private final boolean novo;

    private IdpResponse(boolean novo) {
        this.novo = novo;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(NOVO)) return null;
        return new IdpResponse(resultIntent.getBooleanExtra(NOVO, false));
    }

    static Intent resultado(boolean novo) {
        return new Intent().putExtra(NOVO, novo);
    }

    public boolean isNewUser() {
        return novo;
    }

    // the local sign-in never fails
    public FirebaseUiException getError() {
        return null;
    }
}
