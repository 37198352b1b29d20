// Stand-in for FirebaseUI's ErrorCodes: sign-in error codes.
package com.firebase.ui.auth;

public final class ErrorCodes {
    public static final int NO_NETWORK = 1;

    private ErrorCodes() {
    }
}
