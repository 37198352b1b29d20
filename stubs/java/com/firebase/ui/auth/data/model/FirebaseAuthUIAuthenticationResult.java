// Stand-in for FirebaseUI's FirebaseAuthUIAuthenticationResult: result code and IdpResponse of a sign-in.
package com.firebase.ui.auth.data.model;

import com.firebase.ui.auth.IdpResponse;

public class FirebaseAuthUIAuthenticationResult {
    private final int codigo;
    private final IdpResponse resposta;

    public FirebaseAuthUIAuthenticationResult(int resultCode, IdpResponse response) {
        codigo = resultCode;
        resposta = response;
    }

    public int getResultCode() {
        return codigo;
    }

    public IdpResponse getIdpResponse() {
        return resposta;
    }
}
