// Stand-in for Firebase Auth's FirebaseAuth: holds the signed-in user in memory; nobody is signed in at start.
// The FirebaseUI sign-in stand-in signs the local account in; AuthUI.signOut signs it out.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instancia = new FirebaseAuth();
    private FirebaseUser utilizador;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instancia;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return utilizador;
    }

    public synchronized void signInLocalAccount(String nome, String email, String uid) {
        utilizador = new FirebaseUser(nome, email, uid);
    }

    public synchronized void signOut() {
        utilizador = null;
    }
}
