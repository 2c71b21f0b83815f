/*
 * Click listener that starts an AuthUI sign-out for MainActivity and hands its completion to
 * SignOutCompleteListener.
 */
package com.privevex.qrevent.ui

import android.view.View

import com.firebase.ui.auth.AuthUI

internal class SignOutClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view : View?) {
        AuthUI.getInstance().signOut(activity).addOnCompleteListener(SignOutCompleteListener(activity))
    }
}
