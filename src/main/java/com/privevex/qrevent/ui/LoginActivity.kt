/*
 * Signs the user in through FirebaseUI with Facebook, email or Google and moves on to
 * LoginVerificationActivity once FirebaseAuth has a current user. The check runs on every
 * onResume, so a user who is already signed in skips this screen. After a successful sign-in
 * result, onActivityResult runs the same check. A failed or cancelled sign-in leaves the user here
 * and shows a dialog.
 */
package com.privevex.qrevent.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth
import com.privevex.qrevent.R
import com.privevex.qrevent.Utils
import kotlinx.android.synthetic.main.activity_login.*
import java.util.Arrays

class LoginActivity : AppCompatActivity() {

    /**
     * Request code for the FirebaseUI sign-in activity, matched in onActivityResult.
     */
    private val RC_SIGN_IN: Int = 102
    private val TAG : String = "LoginActivity"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        Utils.getKeyHash(this)
        this.setListeners()

        Log.d(TAG,"Date: "+ Utils.getUTCDateInReqdFormat())
    }

    override fun onResume() {
        super.onResume()
        // Runs when the screen first opens and again after the sign-in activity returns.
        checkAlreadyLoggedIn()
    }

    private fun checkAlreadyLoggedIn() {
        val user = FirebaseAuth.getInstance().currentUser
        if(user != null){
            Log.d(TAG,"Logged in as : "+user.displayName)
            // toLoginVerificationActivity finishes this activity, so Back does not return to the
            // login screen.
            toLoginVerificationActivity();
        }else{
            Log.d(TAG,"User not logged in.")
        }
    }


    private fun setListeners() {
        signInBtn.setOnClickListener{

            // The sign-in screen offers only the providers in this list.
            val selectedProviders =  Arrays.asList(
                    AuthUI.IdpConfig.FacebookBuilder().build(),
                    AuthUI.IdpConfig.EmailBuilder().build(),
                    AuthUI.IdpConfig.GoogleBuilder().build()
            )
            startActivityForResult(
                    AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setAvailableProviders(selectedProviders)
                            .setLogo(R.drawable.qrevent_logo)
                            .setTheme(R.style.AppTheme)
                            .build(),
                    RC_SIGN_IN
            )

        }
    }

    private fun showMessage(title: String, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton("Ok",null)
        builder.create().show()
    }


    private fun toLoginVerificationActivity() {
        startActivity(Intent(this, LoginVerificationActivity::class.java))
        finish()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == RC_SIGN_IN){
            // Can be null when no result data came back, which is why the error code is read
            // through safe calls.
            var response = IdpResponse.fromResultIntent(data)
            if(resultCode == Activity.RESULT_OK){
                //If sign in was successful, the result code will be RESULT_OK; onResume, which
                //runs next, opens the verification screen.
            }else{
                //If not successful, log the error code of the response, if any.
                Log.d(TAG,"Login cancelled: "+response?.error?.errorCode)
                // The same dialog is shown for a cancelled sign-in and for one that failed with an
                // error code.
                showMessage("Login","Login cancelled.")
            }

        }
    }
}
