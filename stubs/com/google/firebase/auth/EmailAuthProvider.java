// Stand-in for Firebase Auth (com.google.firebase.auth): builds email/password credentials
// (provider id "password").
package com.google.firebase.auth;

public final class EmailAuthProvider {
    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential("password", email, password);
    }
}
