// Stand-in for FirebaseUI Auth (com.firebase.ui.auth): signs out of the FirebaseAuth stand-in and
// builds the intent that opens AuthStandInActivity with the chosen providers, logo and theme.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.EXTRA_PROVIDERS";
    static final String EXTRA_LOGO = "com.firebase.ui.auth.EXTRA_LOGO";
    static final String EXTRA_THEME = "com.firebase.ui.auth.EXTRA_THEME";
    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        // This returns an already completed task and only clears the Firebase Auth user.
        // FirebaseUI's signOut also signs out of the Google and Facebook providers and completes
        // later.
        return Tasks.forResult(null);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();
        private int logo;
        private int theme;

        SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> configs) {
            providers.clear();
            for (IdpConfig config : configs) providers.add(config.providerId);
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Intent build() {
            return new Intent().setClassName(appPackage(), AuthStandInActivity.class.getName())
                    .putStringArrayListExtra(EXTRA_PROVIDERS, new ArrayList<>(providers))
                    .putExtra(EXTRA_LOGO, logo).putExtra(EXTRA_THEME, theme);
        }

        // The builder gets no Context, so the app's package (owner of the manifest entry) is read
        // from the running application.
        private static String appPackage() {
            try {
                Context app = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                return app.getPackageName();
            } catch (Exception e) {
                throw new IllegalStateException("No running application to sign in from", e);
            }
        }
    }

    public static class IdpConfig {
        final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig("facebook.com");
            }
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }
    }
}
