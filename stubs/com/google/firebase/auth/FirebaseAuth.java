// Stand-in for Firebase Auth (com.google.firebase.auth): holds the signed-in user in memory for
// the process; the FirebaseUI stand-in's sign-in screen sets it through signInStandIn.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** Signs a user in with a single provider; password is kept only for the "password" provider. */
    public FirebaseUser signInStandIn(String uid, String email, String displayName, String providerId, String password) {
        FirebaseUser user = new FirebaseUser(uid, email, displayName, providerId,
                "password".equals(providerId) ? password : null);
        currentUser = user;
        return user;
    }
}
