// Stand-in for FirebaseUI's sign-in screens: signs in one local account at once (no password, no network) and
// returns RESULT_OK with an IdpResponse. The account comes from the system properties signin.name, signin.email
// and signin.uid; isNewUser is true the first time a uid signs in on this device.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

import java.util.HashSet;
import java.util.Set;

public class LocalSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uid = System.getProperty("signin.uid", "local-uid-1");
        FirebaseAuth.getInstance().signInLocalAccount(System.getProperty("signin.name", "Utilizador Local"),
                System.getProperty("signin.email", "utilizador@local.example"), uid);
        SharedPreferences contas = getSharedPreferences("firebase_auth_local", MODE_PRIVATE);
        Set<String> uids = new HashSet<>(contas.getStringSet("uids", new HashSet<String>()));
        boolean novo = uids.add(uid);
        contas.edit().putStringSet("uids", uids).apply();
        setResult(RESULT_OK, IdpResponse.resultado(novo));
        finish();
    }
}
