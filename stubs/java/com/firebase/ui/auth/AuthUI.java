// Stand-in for FirebaseUI's AuthUI: the sign-in intent (opened by FirebaseAuthUIActivityResultContract on the local
// sign-in stand-in activity) and sign-out.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {
    private static final AuthUI instancia = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return instancia;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        // The returned task is already complete. FirebaseUI's signOut also signs out of the
        // identity providers.
        return Tasks.forResult(null);
    }

    public static final class IdpConfig {
        private IdpConfig() {
        }

        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static final class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static final class SignInIntentBuilder {
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        /**
         * Returns an empty Intent and drops the providers, theme, logo and Smart Lock flag, which
         * FirebaseUI's builder packs into the sign-in Intent.
         */
        public Intent build() {
            return new Intent();
        }
    }
}
