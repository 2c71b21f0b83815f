/*
 * Hosts the main screen, where staff scan a ticket QR code, check that it is valid, and mark it as
 * used. A scan result comes back through onActivityResult into processQR, which checks the ticket
 * with the server when online or with SyncHelper's local store when offline. A valid, unused,
 * unexpired ticket goes to confirmSync and then syncTicket, which either posts the use to the API
 * or queues it for later. The flag isSyncing and the enabled state of the buttons always change
 * together in setBtnsEnabled. So local sync, per-ticket progress and the login state all gate the
 * same buttons and the same triggerSync guard.
 */
package com.privevex.qrevent.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.novoda.merlin.Merlin
import com.novoda.merlin.registerable.disconnection.Disconnectable
import com.privevex.qrevent.R
import com.privevex.qrevent.Utils
import com.privevex.qrevent.api.QREventAPI
import com.privevex.qrevent.api.RetrofitClientInstance
import com.privevex.qrevent.api.models.SingleTicketSyncResult
import com.privevex.qrevent.api.models.TicketValidationResponse
import com.privevex.qrevent.database.entities.Ticket
import com.privevex.qrevent.database.entities.TicketSyncItem
import com.privevex.qrevent.database.helper.SyncHelper
import com.privevex.qrevent.database.helper.TicketSyncJob
import com.privevex.qrevent.scanners.mlvision.MLScannerActivity
import com.privevex.qrevent.ui.dialogs.IssuePrintAuthDialog

import kotlinx.android.synthetic.main.activity_main.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * This activity lets the user scan tickets and validate and sync the tickets
 * locally and on the server.
 */
class MainActivity : AppCompatActivity(), IssuePrintAuthDialog.IssuePrintAuthResponse {

    /**
     * Built in onCreate and only dereferenced with !! afterwards, so it must not be used before
     * onCreate has run.
     */
    internal var api: QREventAPI? = null
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private val REQUEST_CAMERA = 1
    /**
     * Request code for the scanner activity; onActivityResult ignores results that carry any other
     * code.
     */
    private val SCAN_REQUEST = 100
    /**
     * Set only by checkLoginState on resume; syncTicket refuses to build a sync item while this is
     * null, because it needs the staff email and name.
     */
    private var currentUser: FirebaseUser? = null
    private var syncHelper: SyncHelper? = null
    private var merlin: Merlin? = null
    /**
     * Never set directly here, only as the inverse of the enabled state in setBtnsEnabled. Any
     * call that disables the buttons, such as showProgress during a validation, also makes
     * triggerSync ignore new requests until the buttons are enabled again.
     */
    var isSyncing = false
    /**
     * Set when the user denies the camera permission, so onResume does not ask again at once.
     */
    private var cameraDenied = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        api = RetrofitClientInstance.getRetrofitInstance().create(QREventAPI::class.java)
        // Connectivity observer whose callbacks are registered in setListeners; it is bound in
        // onResume and unbound in onPause, so connect and disconnect events are only delivered
        // while the activity is in the foreground.
        merlin = Merlin.Builder().withAllCallbacks().build(this)
        syncHelper = SyncHelper(this)
        // Runtime permission requests exist only from API 23; on older versions the camera
        // permission is granted at install.
        if (Build.VERSION.SDK_INT >= 23 && !checkPermission()) {
            requestPermission()
        }
        setListeners()
        // Schedules the background sync job, on top of the foreground syncs that triggerSync
        // starts from onStart and on reconnect.
        TicketSyncJob.schedulePeriodic() // Trigger scheduled job service
    }

    override fun onStart() {
        super.onStart()
        // Runs a local sync each time the activity becomes visible; triggerSync drops the request
        // if a sync or other busy state is already active.
        triggerSync()
    }

    /**
     * Set button listeners and initialize internet connection Observer
     */
    private fun setListeners() {

        // Sets the icon from the current connectivity before any Merlin callback has arrived.
        if (Utils.isOnline(this@MainActivity)) {
            internetIcon.setImageDrawable(ContextCompat.getDrawable(this@MainActivity, R.drawable.wifi_on))
        } else {
            internetIcon.setImageDrawable(ContextCompat.getDrawable(this@MainActivity, R.drawable.wifi_off))
        }

        // Connectivity/Disconnectivity Listener
        merlin?.registerConnectable(OnlineConnectable(this))
        merlin?.registerDisconnectable(object : Disconnectable {
            override fun onDisconnect() {
                internetIcon.setImageDrawable(ContextCompat.getDrawable(this@MainActivity, R.drawable.wifi_off))
                Toast.makeText(this@MainActivity, "Offline.", Toast.LENGTH_LONG).show()
            }
        })

        //Buttons
        fbMblVision.setOnClickListener {
            // Clears the previous result so a stale message is not shown next to the new scan; the
            // scanned value returns through onActivityResult under SCAN_REQUEST.
            clearTicketStatus()
            val intent = Intent(this@MainActivity, MLScannerActivity::class.java)
            startActivityForResult(intent, SCAN_REQUEST)
        }
        logoutBtn.setOnClickListener(SignOutClickListener(this))

        issueTicket.setOnClickListener {
            IssueTicketActivity.start(this@MainActivity)
        }

        issueAndPrint.setOnClickListener {
            // The activity itself implements the dialog's response interface, so the dialog
            // reports back through onAuthenticated or onAuthFailed below.
            IssuePrintAuthDialog.presentDialog(this@MainActivity, supportFragmentManager)
        }
    }


    private fun setBtnsEnabled(enabled: Boolean) {
        fbMblVision.isEnabled = enabled
        issueAndPrint.isEnabled = enabled
        issueTicket.isEnabled = enabled
        // Keeps the sync guard tied to the buttons: enabled false makes isSyncing true, and
        // enabled true makes it false.
        isSyncing = !enabled
    }


    /**
     * Syncs the remote server's DB with the local DB if necessary.
     * This is necessary because of the ability for the user to use the app offline.
     */
    internal fun triggerSync() {
        val TAG = "SyncHelper"
        // Guard against overlapping syncs; a second call while busy is only logged.
        if (!isSyncing) {
            dbSyncProgress.visibility = View.VISIBLE
            syncMessage.visibility = View.VISIBLE
            // Disables the scan and issue buttons so no ticket can be scanned or issued while the
            // local data is being synced.
            setBtnsEnabled(false)
            syncMessage.text = "Starting sync.."
            Log.d(TAG, "Sync request accepted. ")
            syncHelper!!.syncTicketsLocally(object : SyncHelper.DBSyncListener<String> {
                override fun onSuccess(response: String) {
                    // Success and error both hide the indicators and re-enable the buttons, which
                    // also clears isSyncing; without this every later triggerSync would be
                    // ignored.
                    dbSyncProgress.visibility = View.INVISIBLE
                    syncMessage.visibility = View.INVISIBLE
                    setBtnsEnabled(true)
                    Log.d(TAG, response)
                }

                override fun onProgress(progress: String) {
                    Log.d(TAG, progress)
                    // SyncHelper reports free-text progress, which is shown as is after the
                    // prefix.
                    syncMessage.text = "Sync in progress: $progress"
                }

                override fun onError(error: String) {
                    dbSyncProgress.visibility = View.INVISIBLE
                    syncMessage.visibility = View.INVISIBLE
                    setBtnsEnabled(true)
                    Log.d(TAG, error)
                }
            })
        } else {
            Log.d(TAG, "Sync request ignored. Sync already in progress.")
        }

    }

    /**
     * Processes the QR code.
     *
     * @param qr The QR code to process.
     */
    private fun processQR(qr: String) {
        Log.d("MLScannerA", "Process: " + qr)
        // Online scans are validated by the server; offline scans fall back to the local store
        // through SyncHelper and are later marked with offline set to true.
        if (Utils.isOnline(this)) {
            val call = api!!.validateTicket(qr)
            showProgress()
            call.enqueue(object : Callback<TicketValidationResponse> {

                override fun onResponse(call: Call<TicketValidationResponse>?, response: Response<TicketValidationResponse>?) {
                    // A null body covers both a missing response and an unparsable or unsuccessful
                    // HTTP reply; both are reported as no response.
                    val resBody = response?.body()
                    if (resBody != null) {
                        if (resBody.success) {
                            // Decision order: a non-null used date means already used; otherwise a
                            // null expiry means the ticket never expires; otherwise the expiry
                            // must be in the future. For example, an unused ticket whose expiry
                            // date has already passed shows the expired message.
                            if (resBody.ticket.ticketUsedDate == null) {
                                if (resBody.ticket.expiryDate == null) {
                                    confirmSync(resBody.ticket.ticketQRCode, false)
                                } else {
                                    if (Utils.isDateInFuture(resBody.ticket.expiryDate)) {
                                        confirmSync(resBody.ticket.ticketQRCode, false)
                                    } else {
                                        showTicketExpired(resBody.ticket)
                                    }
                                }

                            } else {
                                showTicketAlreadyUsed(resBody.ticket)
                            }

                        } else {
                            showSyncError(getString(R.string.ticket_invalid))
                        }
                    } else {
                        showSyncError("Ticket sync failed. No response from server.")
                    }
                    // Runs after every branch, so the buttons are re-enabled while the
                    // non-cancelable confirm dialog is still on screen.
                    hideProgress()
                }

                override fun onFailure(call: Call<TicketValidationResponse>?, t: Throwable?) {
                    t?.printStackTrace()
                    // The failure message includes the throwable's localized message, which may be
                    // null and then prints as "null".
                    Log.d("MLScannerA", "Error while syncing. " + t?.localizedMessage)
                    showSyncError("Ticket validation failed. Error: " + t?.localizedMessage)
                    hideProgress()
                }
            })
        } else {
            Log.d("MLScannerA", "Validating QR Offline.")
            // If syncHelper is null, an offline scan produces no message at all.
            if (syncHelper != null) {
                // Same decision tree as the online path, but a confirmed ticket is passed on with
                // offline true, so it is queued instead of posted.
                syncHelper!!.verifyTicketLocally(qr, object : SyncHelper.DBSyncListener<TicketValidationResponse> {
                    override fun onSuccess(res: TicketValidationResponse) {
                        if (res.success) {
                            if (res.ticket.ticketUsedDate == null) {
                                if (res.ticket.expiryDate == null) {
                                    confirmSync(res.ticket.ticketQRCode, true)
                                } else {
                                    if (Utils.isDateInFuture(res.ticket.expiryDate)) {
                                        confirmSync(res.ticket.ticketQRCode, true)
                                    } else {
                                        showTicketExpired(res.ticket)
                                    }
                                }

                            } else {
                                showTicketAlreadyUsed(res.ticket)
                            }

                        } else {
                            showSyncError(getString(R.string.ticket_invalid))
                        }
                    }

                    // Progress from a local lookup is not shown.
                    override fun onProgress(progress: String) {}

                    override fun onError(error: String) {
                        showSyncError(error)
                    }
                })
            }

        }
    }

    /**
     * Asks the user to confirm whether he wants to mark this QR Code ticket as used.
     * On confirmation, starts a POST to the API.
     *
     * @param qr The QR code to submit.
     * @param offline True if the app is offline and the ticket has to be synced later.
     */
    private fun confirmSync(qr: String, offline: Boolean) {
        val builder = AlertDialog.Builder(this)

        builder.setTitle("Confirm")
        builder.setMessage("Ticket is valid. Use ticket?")

        // Only the Confirm button leads to syncTicket; the ticket is not marked as used until the
        // user confirms.
        builder.setPositiveButton("Confirm") { dialog, which -> syncTicket(qr, offline) }

        // Cancel only clears the progress state; nothing is recorded for the ticket.
        builder.setNegativeButton("Cancel") { dialog, which -> hideProgress() }
        // The dialog cannot be dismissed by tapping outside it or by back, so one of the two
        // buttons must be chosen.
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Marks a ticket as used on the remote DB. It is added to a sync queue if the application is offline.
     *
     * @param qr      The QR code to mark as used.
     * @param offline True if the ticket is to be synced with the server later.
     */
    private fun syncTicket(qr: String, offline: Boolean) {
        // Without a logged-in user there is no email or display name to attach, so the use is not
        // recorded at all.
        if (currentUser == null) {
            showSyncError("Login user info unavailable. Please sign out and sign in again.")
            return
        }
        // The item records who used the ticket and when, with the time in UTC from Utils; its
        // expiry is sent as null.
        val reqItem = TicketSyncItem()
        reqItem.ticketQrCode = qr
        reqItem.ticketUsedDate = Utils.getUTCDateInReqdFormat()
        reqItem.staffEmail = currentUser!!.email
        reqItem.staffName = currentUser!!.displayName
        reqItem.expiryDate = null
        // The call object is created in both modes but only enqueued when online; in offline mode
        // the same item goes to the local queue instead.
        val call = api!!.syncSingleTicket(reqItem)
        showProgress()
        if (!offline) {
            call.enqueue(object : Callback<SingleTicketSyncResult> {
                override fun onResponse(call: Call<SingleTicketSyncResult>?, response: Response<SingleTicketSyncResult>?) {
                    val resBody = response?.body()
                    if (resBody != null) {
                        if (resBody.success) {
                            showTicketValid(resBody.ticket)
                        } else {
                            // The server's status text must match this phrase exactly for the
                            // already-used message to be shown; any other status text is shown as
                            // an error.
                            if (resBody.status.contentEquals("Ticket already used.")) {
                                showTicketAlreadyUsed(resBody.ticket)
                            } else {
                                showSyncError(resBody.status)
                            }
                        }

                    } else {
                        showSyncError("Ticket sync failed. No response from server.")
                    }

                    hideProgress()
                }

                override fun onFailure(call: Call<SingleTicketSyncResult>?, t: Throwable?) {
                    t?.printStackTrace()
                    Log.d("MLScannerA", "Error while syncing. " + t?.localizedMessage)
                    showSyncError("Ticket sync failed. Network error.")
                    hideProgress()
                }
            })
        } else {
            // Queued items are left for the sync job or triggerSync to send later; a successful
            // queue shows a queued message rather than the valid-ticket message.
            if (syncHelper != null) {
                syncHelper!!.addToSyncQueue(reqItem, object : SyncHelper.DBSyncListener<Boolean> {
                    override fun onSuccess(response: Boolean) {
                        hideProgress()
                        showTicketAddedToSyncQueue(reqItem)
                    }

                    override fun onProgress(progress: String) {}

                    override fun onError(error: String) {
                        hideProgress()
                        showSyncError(error)
                    }
                })

            } else {
                hideProgress()
            }
        }
    }


    // Clears the ticket's validation status
    private fun clearTicketStatus() {
        ticketResult.text = ""
    }

    /**
     * Shows a message confirming that the ticket has been added to the sync queue.
     *
     * @param ticket The ticket that has been locally marked as used.
     */
    private fun showTicketAddedToSyncQueue(ticket: TicketSyncItem) {
        ticketResult.setTextColor(ContextCompat.getColor(this, R.color.valid_color))
        ticketResult.text = "Ticket added to sync queue: (" + ticket.ticketQrCode + ")"
    }

    /**
     * Shows a message confirming that the ticket has been sucessfully synced and is valid.
     *
     * @param ticket The ticket that has been marked as used.
     */
    private fun showTicketValid(ticket: Ticket) {
        ticketResult.setTextColor(ContextCompat.getColor(this, R.color.valid_color))
        // Shows the colour name and QR code returned by the server, so the user can check them
        // against the physical ticket.
        ticketResult.text = "Ticket successfully synced. \n " + ticket.colorName + " - " + ticket.ticketQRCode
    }

    /**
     * Shows a message indicating that the ticket is already used.
     *
     * @param ticket Ticket that is already used.
     */
    private fun showTicketAlreadyUsed(ticket: Ticket) {
        ticketResult.setTextColor(ContextCompat.getColor(this, R.color.used_color))
        ticketResult.text = getString(R.string.ticket_used)
    }

    /**
     * Shows a message indicating that the ticket is expired.
     *
     * @param ticket Ticket that is expired.
     */
    private fun showTicketExpired(ticket: Ticket) {
        ticketResult.setTextColor(ContextCompat.getColor(this, R.color.used_color))
        ticketResult.text = getString(R.string.ticket_expired)
    }

    // Shows the error message in the ticket result view
    private fun showSyncError(error: String) {
        // Used for server errors, network failures and invalid tickets alike; only the red colour
        // tells them apart from the valid and used states.
        ticketResult.setTextColor(ContextCompat.getColor(this, R.color.red_error))
        ticketResult.text = error
    }

    // Shows progress bar and disable UI input
    private fun showProgress() {
        syncProgress.visibility = View.VISIBLE
        setBtnsEnabled(false)
    }

    // Hide progress bar and enables UI input
    private fun hideProgress() {
        // GONE rather than INVISIBLE, so the bar does not take up layout space while idle.
        syncProgress.visibility = View.GONE
        setBtnsEnabled(true)
    }

    /**
     * Shows/hides UI elements based on user login status.
     * Shows username if user is logged in.
     */
    private fun updateProfileDisplay() {
        // Called from checkLoginState on each resume; a sync or request still running keeps the
        // buttons disabled and isSyncing set.
        if (currentUser != null) {
            // Show username and logout button
            userName.text = currentUser?.displayName
            userName.visibility = View.VISIBLE
            logoutBtn.visibility = View.VISIBLE
            setBtnsEnabled(!isSyncing)
        } else {
            userName.visibility = View.INVISIBLE
            logoutBtn.visibility = View.INVISIBLE
            setBtnsEnabled(false)
        }
    }

    /**
     * Permissions for Camera access
     **/
    private fun checkPermission(): Boolean {
        // Uses the application context; the result depends only on the app's granted permissions.
        return ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Only the first result is read, since only the camera permission is requested. An
            // empty array, as when the request is interrupted, is ignored.
            REQUEST_CAMERA -> if (grantResults.size > 0) {
                val cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (cameraAccepted) {
                    Toast.makeText(applicationContext, "Permission Granted, Now you can access camera", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(applicationContext, "Permission Denied, You cannot access and camera", Toast.LENGTH_LONG).show()
                    cameraDenied = true
                    if (Build.VERSION.SDK_INT >= 23) {
                        // If Android will still show the system prompt, an explanatory dialog
                        // offers to ask again. Otherwise only the denial toast is shown.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            showMessageOKCancel("You need to allow access to both the permissions",
                                    DialogInterface.OnClickListener { dialog, which ->
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            requestPermissions(arrayOf(Manifest.permission.CAMERA),
                                                    REQUEST_CAMERA)
                                        }
                                    })
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows an AlertDialog with the [message] along with options for the user to respond.
     * @see AlertDialog
     *
     * @param message The message to be displayed in the dialog.
     * @param okListener The action to take on confirmation.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        // The Cancel button has no listener, so choosing it just dismisses the dialog and the
        // permission stays denied.
        android.support.v7.app.AlertDialog.Builder(this@MainActivity)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show()
    }

    /**
     * Called when app is first opened or user returns to app.
     *
     * If user is logged in, show profile.
     * Else redirect the user to the login screen.
     *
     * Check permissions for accessing camera.
     * Bind connectivity listeners to observe internet changes.
     */
    public override fun onResume() {
        super.onResume()
        // Re-checks the permission on every resume, so a permission revoked in system settings is
        // requested again; one the user denied on this screen is not.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!checkPermission() && !cameraDenied) {
                requestPermission()
            }
        }
        // May start LoginActivity and finish this one when no user is signed in.
        checkLoginState()
        // Bound here and unbound in onPause, so connectivity callbacks only reach the activity
        // while it is in the foreground.
        merlin?.bind()
    }

    override fun onPause() {
        // Unbound before super.onPause, so no Merlin callback reaches views of a paused activity.
        merlin?.unbind()
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SCAN_REQUEST) {
            // Cancelled scans and results without an Intent are ignored without any message.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val qr = data.getStringExtra("QR")
                    // The scanner returns the marker "MULTI_QR" in place of a code when it saw
                    // more than one barcode; every other value is treated as a ticket code.
                    if (!qr.contentEquals("MULTI_QR")) {
                        processQR(qr)
                    } else {
                        showMultiQRError()
                    }
                }
            }
        }
    }

    private fun showMultiQRError() {
        val builder = AlertDialog.Builder(this)

        // The empty title leaves only the message in the dialog.
        builder.setTitle("")
        builder.setMessage("Multiple barcodes detected. Please try again.")

        // A null listener means Ok only dismisses the dialog; the user scans again with the scan
        // button.
        builder.setPositiveButton("Ok", null)

        val dialog = builder.create()

        dialog.show()


    }

    public override fun onDestroy() {
        super.onDestroy()
    }

    override fun onAuthenticated() {
        Toast.makeText(this, "Success!", Toast.LENGTH_SHORT).show()
        // Reached only after the issue-and-print dialog has authenticated the user.
        startActivity(IssueAndPrintActivity.makeIntent(this))
    }

    override fun onAuthFailed() {
        Toast.makeText(this, "Auth failed! Check your password and try again.", Toast.LENGTH_SHORT).show()
    }

    internal fun toLoginActivity() {
        val openLoginActivity = Intent(this@MainActivity, LoginActivity::class.java)
        startActivity(openLoginActivity)
        // Finishing this activity means back from the login screen does not return to an
        // unauthenticated main screen.
        finish()
    }

    /**
     * Checks with FirebaseAuth whether a user is logged in.
     * If user is not logged in, redirect user to login handler.
     * @see LoginActivity
     */
    private fun checkLoginState() {
        // Reads the cached Firebase user; a signed-in user refreshes the profile display and
        // button state, and a signed-out user is sent to login.
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            currentUser = user
            updateProfileDisplay()
        } else {
            Log.d("MainActivity", "User not logged in.")
            toLoginActivity()
        }
    }

}
