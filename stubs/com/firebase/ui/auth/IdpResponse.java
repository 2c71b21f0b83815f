// Stand-in for FirebaseUI Auth (com.firebase.ui.auth): reads the result intent of the stand-in
// sign-in screen; null when there is no such result, with an error only if the intent carries one.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    static final String EXTRA_RESPONSE = "com.firebase.ui.auth.EXTRA_RESPONSE";
    static final String EXTRA_ERROR_CODE = "com.firebase.ui.auth.EXTRA_ERROR_CODE";

    private final FirebaseUiException error;

    private IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null || !data.getBooleanExtra(EXTRA_RESPONSE, false)) return null;
        return new IdpResponse(data.hasExtra(EXTRA_ERROR_CODE)
                ? new FirebaseUiException(data.getIntExtra(EXTRA_ERROR_CODE, 0)) : null);
    }

    public FirebaseUiException getError() {
        return error;
    }
}
