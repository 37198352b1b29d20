// Stand-in for Firebase Auth's FirebaseUser: name, e-mail and uid of the signed-in local account; its photo is the
// URI in the system property signin.photo (none when unset).
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String nome, email, uid;

    FirebaseUser(String nome, String email, String uid) {
        this.nome = nome;
        this.email = email;
        this.uid = uid;
    }

    public String getDisplayName() {
        return nome;
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return uid;
    }

    public Uri getPhotoUrl() {
        String foto = System.getProperty("signin.photo");
        return foto == null ? null : Uri.parse(foto);
    }
}
