// Stand-in for Firebase Auth (com.google.firebase.auth): an in-memory signed-in user with one
// provider; reauthenticate checks an email credential against the email and password this
// user signed in with through the "password" provider.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String displayName;
    private final String providerId;
    private final String password;

    FirebaseUser(String uid, String email, String displayName, String providerId, String password) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.providerId = providerId;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getProviders() {
        return Collections.singletonList(providerId);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        boolean ok = "password".equals(providerId) && password != null && credential != null
                && "password".equals(credential.provider)
                && email != null && email.equals(credential.email) && password.equals(credential.password);
        if (ok) return Tasks.forResult(null);
        return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
    }
}
