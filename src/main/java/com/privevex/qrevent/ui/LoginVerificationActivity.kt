/*
 * Lets the signed-in Firebase user reach MainActivity only once the server has approved their
 * login. On every resume, the first one included, it asks QREventAPI for the user's
 * status by uid. An approved status opens MainActivity, and a rejected or pending status shows a
 * message. An unsuccessful reply leads to a second call that files an approval request built from
 * the user's email, name, uid and sign-in provider. While either call is in flight, the logout
 * button is hidden and the progress bar is shown; each callback brings the button back and
 * replaces the progress bar with a status message.
 */
package com.privevex.qrevent.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.firebase.ui.auth.AuthUI
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.privevex.qrevent.R
import com.privevex.qrevent.Utils
import com.privevex.qrevent.api.QREventAPI
import com.privevex.qrevent.api.RetrofitClientInstance
import com.privevex.qrevent.api.models.LoginApprovalRequest
import com.privevex.qrevent.api.models.LoginVerificationResponse

import mehdi.sakout.fancybuttons.FancyButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginVerificationActivity : AppCompatActivity() {
    /**
     * Set in onCreate and dereferenced with !! by both request methods, so neither may run before
     * onCreate has assigned it.
     */
    internal var api: QREventAPI? = null
    val TAG = "LoginVerification"
    /**
     * Read once when the activity is constructed, so every later uid, email, name and provider
     * read uses this same snapshot.
     */
    var user = FirebaseAuth.getInstance().currentUser


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_login)

        setListener()

        api = RetrofitClientInstance.getRetrofitInstance().create(QREventAPI::class.java)
        // requestUIDVerification uses api; onResume, which always follows, sends the first request.
    }

    private fun setListener() {
        val button = findViewById<FancyButton>(R.id.logoutBtn)
        // AuthUI signs out asynchronously. onComplete runs whatever the task's outcome, so the
        // toast and the return to LoginActivity happen even if the sign-out failed.
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view : View?) {
                AuthUI.getInstance()
                        .signOut(this@LoginVerificationActivity)
                        .addOnCompleteListener(object : OnCompleteListener<Void> {
                            override fun onComplete(it: Task<Void>) {
                                Toast.makeText(this@LoginVerificationActivity, "Successfully signed out.", Toast.LENGTH_SHORT).show()
                                toLoginActivity()
                            }
                        })
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Re-checks the status each time the screen comes back to the foreground, so a login
        // approved while the user waited moves on without a restart.
        requestUIDVerification()
    }

    fun requestUIDVerification() {

        // When offline, no request is sent and only the message is shown; the logout button keeps
        // its current visibility.
        if(Utils.isOnline(this)){
            val button = findViewById<FancyButton>(R.id.logoutBtn)
            // Hidden for the length of the call, and shown again in both callbacks below.
            button.visibility = View.GONE

            showProgress("Verifying Login")

            api!!.getLoginVerification(user!!.uid).enqueue(object : Callback<LoginVerificationResponse?> {
                override fun onFailure(call: Call<LoginVerificationResponse?>?, t: Throwable?) {
                    t?.printStackTrace()

                    val button = findViewById<FancyButton>(R.id.logoutBtn)
                    button.visibility = View.VISIBLE

                    hideProgress("Login verification failed. Network error.")
                }

                override fun onResponse(call: Call<LoginVerificationResponse?>?, response: Response<LoginVerificationResponse?>?) {
                    val button = findViewById<FancyButton>(R.id.logoutBtn)
                    button.visibility = View.VISIBLE

                    // A missing response or an empty body counts as a failed verification, not as
                    // a reason to request approval.
                    if(response != null && response.body() != null){
                        val body = response.body()!!
                        // mSuccess false is read as "no verification record yet" and hands off to
                        // requestApproval. The button shown above is hidden again there.
                        if(body.mSuccess){
                            if(body.getmDetails() != null && body.mDetails?.mStatus != null){
                                // A status other than these three matches no branch, so the
                                // spinner keeps turning and the "Verifying Login" text stays. The
                                // same happens when mDetails or mStatus is null.
                                when(body.mDetails?.mStatus){
                                    "approved" -> {
                                        toMainActivity()
                                    }

                                    "rejected" -> {
                                        hideProgress("Your login is rejected.")
                                    }

                                    "request_approval" -> {
                                        hideProgress("Your login is under request for approval. Please wait until approved.")
                                    }
                                }
                            }
                        } else {
                            requestApproval()
                        }
                    } else {
                        hideProgress("Login verification failed.")
                    }
                }
            })
        } else {
            hideProgress("Sorry, there is no internet connection. Please try again later..")
        }
    }

    /**
     * Sends a LoginApprovalRequest with status "request_approval" for the current user. It reports
     * only whether the submission was accepted; the approval itself is picked up by the next
     * requestUIDVerification.
     */
    fun requestApproval(){
        if(Utils.isOnline(this)){
            val button = findViewById<FancyButton>(R.id.logoutBtn)
            button.visibility = View.GONE

            showProgress("Requesting for approval")

            val requestData = LoginApprovalRequest()
            requestData.email = user!!.email
            requestData.status = "request_approval"
            requestData.firebaseUid = user!!.uid
            requestData.userName = user!!.displayName

            // Only the first provider id is checked, compared without case. For example,
            // "Google.com" becomes "google.com" and maps to "gmail", as "gmail.com" also does. Any
            // other provider leaves loginType as LoginApprovalRequest sets it.
            if(user!!.providers!![0].toLowerCase().contentEquals("facebook.com")){
                requestData.loginType = "facebook"
            } else if(user!!.providers!![0].toLowerCase().contentEquals("google.com")){
                requestData.loginType = "gmail"
            } else if(user!!.providers!![0].toLowerCase().contentEquals("gmail.com")){
                requestData.loginType = "gmail"
            } else if(user!!.providers!![0].toLowerCase().contentEquals("firebase")){
                requestData.loginType = "firebase"
            } else if(requestData.loginType == "firebase"){

            }
            Log.d(TAG, "RequestData:" + user!!.providers!![0])
            Log.d(TAG, "RequestData:" + requestData.loginType)

            api!!.requestApproval(requestData).enqueue(object : Callback<LoginVerificationResponse?> {
                override fun onFailure(call: Call<LoginVerificationResponse?>?, t: Throwable?) {
                    t?.printStackTrace()
                    hideProgress("Request for approval failed. Network error.")
                    val button = findViewById<FancyButton>(R.id.logoutBtn)
                    button.visibility = View.VISIBLE
                }

                override fun onResponse(call: Call<LoginVerificationResponse?>?, response: Response<LoginVerificationResponse?>?) {
                    val button = findViewById<FancyButton>(R.id.logoutBtn)
                    button.visibility = View.VISIBLE

                    if(response != null && response.body() != null){
                        val body = response.body()!!
                        // mSuccess here means only that the request was filed; the user stays on
                        // this screen either way.
                        if(body.mSuccess){
                            hideProgress("Request for Login Approval is submitted successfully.")
                        } else {
                            hideProgress("Request for Login Approval submission unsuccessful.")
                        }
                    } else {
                        hideProgress("Sorry, could not get submit your request for approval. Please try again later.")
                    }
                }
            })
        } else {
            // Unlike the offline branch of requestUIDVerification, this one also shows the logout
            // button again, so the user is not left without a way out.
            hideProgress("Sorry, there is no internet connection. Please try again later..")
            val button = findViewById<FancyButton>(R.id.logoutBtn)
            button.visibility = View.VISIBLE
        }
    }

    private fun toMainActivity() {
        Toast.makeText(this, "Login verification successful..", Toast.LENGTH_SHORT).show()
        val intentLogin = Intent(this, MainActivity::class.java)
        startActivity(intentLogin)
        // finish() takes this screen off the back stack, so Back from MainActivity does not return
        // to verification.
        finish()
    }

    internal fun toLoginActivity() {
        val intentLogin = Intent(this, LoginActivity::class.java)
        startActivity(intentLogin)
        // finish() means Back from LoginActivity does not return to this signed-out screen.
        finish()
    }

    /**
     * showProgress and hideProgress share the loadingMessage view. hideProgress leaves its text on
     * screen as the final status, so every end state is shown there.
     */
    private fun showProgress(message : String){
        findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.loadingMessage).setText(message)
    }

    private fun hideProgress(message : String){
        findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
        findViewById<TextView>(R.id.loadingMessage).setText(message)
    }
}
