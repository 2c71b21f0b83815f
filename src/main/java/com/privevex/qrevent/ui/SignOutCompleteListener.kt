/*
 * Completion handler for an AuthUI sign-out started from MainActivity. It never reads the task's
 * result, so it always shows the toast and calls toLoginActivity.
 */
package com.privevex.qrevent.ui

import android.widget.Toast

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class SignOutCompleteListener(private val activity: MainActivity) : OnCompleteListener<Void> {
    override fun onComplete(it: Task<Void>) {
        Toast.makeText(activity, "Successfully signed out.", Toast.LENGTH_SHORT).show()
        activity.toLoginActivity()
    }
}
