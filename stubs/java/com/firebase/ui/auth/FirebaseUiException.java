// Stand-in for FirebaseUI's FirebaseUiException: a sign-in error with its ErrorCodes code.
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {
    private final int codigo;

    FirebaseUiException(int codigo) {
        this.codigo = codigo;
    }

    public int getErrorCode() {
        return codigo;
    }
}
