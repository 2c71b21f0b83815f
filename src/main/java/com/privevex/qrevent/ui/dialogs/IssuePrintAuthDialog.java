/*
 * Asks the signed-in user for their password again before the issue-and-print screen opens.
 * OK re-authenticates with Firebase and answers the caller's IssuePrintAuthResponse; Cancel
 * just closes the dialog.
 */
package com.privevex.qrevent.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class IssuePrintAuthDialog extends DialogFragment {
    public static final String TAG = "IssuePrintAuthDialog";

    public interface IssuePrintAuthResponse {
        void onAuthenticated();
        void onAuthFailed();
    }

    /** Set by presentDialog; not kept across re-creation. */
    private IssuePrintAuthResponse response;

    /**
     * The response is stored on the instance itself, not in the fragment's arguments.
     */
    public static void presentDialog(IssuePrintAuthResponse response, FragmentManager fm) {
        IssuePrintAuthDialog dialog = new IssuePrintAuthDialog();
        dialog.response = response;
        dialog.show(fm, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A password input type, so the typed characters are masked.
        final EditText password = new EditText(requireContext());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint("Password");
        password.setTag("password");
        // OK passes the typed text to authenticate. The dialog closes on either button, so the
        // caller is answered after the dialog has closed.
        return new AlertDialog.Builder(requireContext())
                .setTitle("Authenticate")
                .setView(password)
                .setPositiveButton("OK", (d, which) -> authenticate(password.getText().toString()))
                .setNegativeButton("Cancel", null)
                .create();
    }

    private void authenticate(String password) {
        // Copied to a local so the completion listener, which runs later, still answers this same
        // response.
        final IssuePrintAuthResponse r = response;
        // With no response, for example after the dialog is re-created, the password is dropped
        // and no callback runs.
        if (r == null) return;
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // An empty password, or no signed-in user with an email, fails at once without a network
        // call.
        if (password.isEmpty() || user == null || user.getEmail() == null) {
            r.onAuthFailed();
            return;
        }
        // Checks the password against the current user's email. The listener answers exactly once
        // when the task completes, whether it succeeded or not.
        user.reauthenticate(EmailAuthProvider.getCredential(user.getEmail(), password))
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) r.onAuthenticated(); else r.onAuthFailed();
                });
    }
}
