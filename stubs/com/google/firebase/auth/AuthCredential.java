// Stand-in for Firebase Auth (com.google.firebase.auth): a sign-in credential; the only kind
// made here is the email/password credential from EmailAuthProvider.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String email;
    final String password;

    AuthCredential(String provider, String email, String password) {
        this.provider = provider;
        this.email = email;
        this.password = password;
    }
}
