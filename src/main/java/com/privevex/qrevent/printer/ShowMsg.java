/*
 * Shows an exception to the user in a simple "Exception" alert with an OK button.
 */
package com.privevex.qrevent.printer;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class ShowMsg {
    public static void showException(Exception e, String method, Context context) {
        String msg = e.getMessage() != null ? e.getMessage() : e.toString();
        new AlertDialog.Builder(context)
                .setTitle("Exception")
                .setMessage(method + ": " + msg)
                .setPositiveButton("OK", null)
                .create()
                .show();
    }
}
