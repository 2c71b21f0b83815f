/*
 * Runs the ticket-issuing screen: the operator picks an expiry date, then scans QR codes one after
 * another, and each valid, unused ticket is given that expiry date. Each scan comes back through
 * onActivityResult and is checked by processQR, by server call when online or by SyncHelper lookup
 * when offline. Unused tickets go to syncTicket, whose success paths wait two seconds and then
 * start the next scan. Merlin connectivity callbacks swap the network icon and start a local
 * database sync on reconnect. A Firebase user, refreshed on every resume, must be present before
 * syncTicket sends anything, and the issue button is disabled while a request or sync is running.
 */
package com.privevex.qrevent.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.novoda.merlin.Merlin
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

import java.util.Calendar
import java.util.Date

import mehdi.sakout.fancybuttons.FancyButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IssueTicketActivity: AppCompatActivity() {
  /**
   * Request code for the camera permission; onRequestPermissionsResult only acts on results that
   * carry this value.
   */
  private val REQUEST_CAMERA = 1
  /**
   * Request code for the scanner activity; onActivityResult matches it to tell scan results from
   * other results.
   */
  private val SCAN_REQUEST = 100
  internal var api: QREventAPI? = null
  /**
   * Set only by checkLoginState on resume; syncTicket refuses to send anything while this is null.
   */
  private var currentUser: FirebaseUser? = null
  private var merlin: Merlin? = null
  /**
   * Incremented for every scan result that is not the multi-code marker, whatever the validation
   * outcome, and shown in the count view a second later.
   */
  private var scannedTicketCount: Int = 0
  private var syncHelper : SyncHelper? = null
  /**
   * Holds only the most recently started timer, so onDestroy can cancel just that one.
   */
  private var countDownTimer: CountDownTimer? = null
  private var customDateTimePicker: CustomDateTimePicker? = null
  /**
   * Set when the user denies the camera permission, so onResume does not ask again at once.
   */
  private var cameraDenied = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_issue_ticket)
    api = RetrofitClientInstance.getRetrofitInstance()
        .create(QREventAPI::class.java)
    // Merlin is bound in onResume and unbound in onPause, so its callbacks only fire while the
    // screen is in the foreground.
    merlin = Merlin.Builder()
        .withAllCallbacks()
        .build(this)

    // Runtime permission requests exist only from Android 6.0 on; older versions grant the camera
    // permission at install.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      if (!checkPermission()) {
        requestPermission()
      }
    }

    setListeners()

    TicketSyncJob.schedulePeriodic()

    // Assigned after the listeners are registered. The connect callback, which needs it, only
    // arrives after Merlin is bound in onResume, and onResume runs after onCreate.
    syncHelper = SyncHelper(this)
  }

  private fun setListeners() {
    // Sets the starting icon from the current state, so it is right before any Merlin callback
    // arrives.
    if (Utils.isOnline(this)) {
      findViewById<ImageView>(R.id.internetIcon)
          .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.wifi_on))
    } else {
      findViewById<ImageView>(R.id.internetIcon)
          .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.wifi_off))
    }

    merlin?.registerConnectable(IssueTicketConnectionListener(this))
    merlin?.registerDisconnectable {
      findViewById<ImageView>(R.id.internetIcon)
          .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.wifi_off))
      Toast.makeText(this@IssueTicketActivity, "Offline.", Toast.LENGTH_LONG).show()
    }

    customDateTimePicker = CustomDateTimePicker(this, object : CustomDateTimePicker.ICustomDateTimeListener {
      override fun onSet(
          dialog: Dialog,
          calendarSelected: Calendar,
          dateSelected: Date,
          year: Int,
          monthFullName: String,
          monthShortName: String,
          monthNumber: Int,
          date: Int,
          weekDayFullName: String,
          weekDayShortName: String,
          hour24: Int,
          hour12: Int,
          min: Int,
          sec: Int,
          AM_PM: String
      ) {
        findViewById<TextView>(R.id.textDate).text = ""
        // Writes the chosen day as year-month-day without zero padding, with monthNumber shifted
        // by one: a monthNumber of 0 and a day of 5 give month 1 and day 5, not 01 and 05.
        // syncTicket later appends a midnight time to this text.
        findViewById<TextView>(R.id.textDate).text = "$year-${monthNumber + 1}-${calendarSelected.get(Calendar.DATE)}"
      }

      override fun onCancel() {

      }
    })
    // The picker opens at the current moment in 24-hour mode; tapping the date row shows it.
    customDateTimePicker?.set24HourFormat(true)
    customDateTimePicker?.setDate(Calendar.getInstance())
    findViewById<LinearLayout>(R.id.viewDatePicker)
        .setOnClickListener { customDateTimePicker?.showDialog() }
  }

  /**
   * Shows the sync progress bar and message and disables the issue button, then passes
   * SyncHelper's progress text to the message view. Success and error both hide the indicators and
   * re-enable the button, and differ only in what they log. syncHelper must already be set,
   * because the non-null assertion throws otherwise.
   */
  fun triggerSync() {
    findViewById<ProgressBar>(R.id.dbSyncProgress).visibility = View.VISIBLE
    findViewById<TextView>(R.id.syncMessage).visibility = View.VISIBLE
    findViewById<FancyButton>(R.id.issueTicket).isEnabled = false

    findViewById<TextView>(R.id.syncMessage).text = "Starting sync.."
    syncHelper!!.syncTicketsLocally(object : SyncHelper.DBSyncListener<String> {
      override fun onSuccess(response: String) {
        findViewById<ProgressBar>(R.id.dbSyncProgress).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.syncMessage).visibility = View.INVISIBLE
        findViewById<FancyButton>(R.id.issueTicket).isEnabled = true
        Log.d("SyncHelper", response)
      }

      override fun onProgress(progress: String) {
        Log.d("SyncHelper", progress)
        findViewById<TextView>(R.id.syncMessage).text = progress
      }

      override fun onError(error: String) {
        findViewById<ProgressBar>(R.id.dbSyncProgress).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.syncMessage).visibility = View.INVISIBLE
        findViewById<FancyButton>(R.id.issueTicket).isEnabled = true
        Log.d("SyncHelper", error)
      }

    })
  }

  /**
   * Checks a scanned code and forwards only tickets with no used date to syncTicket, passing
   * whether the check was done offline so the update takes the same route. Online, the progress
   * bar is hidden as soon as the server answers; offline, SyncHelper checks the
   * local copy and no progress bar is shown. A success of false shows the invalid-ticket message,
   * and a ticket with a used date shows the used message; neither starts another scan.
   */
  private fun processQR(qr: String) {
    Log.d("MLScannerA", "Process: $qr")
    if (Utils.isOnline(this)) {
      val call = api!!.validateTicket(qr)
      showProgress()
      call.enqueue(object : Callback<TicketValidationResponse> {
        override fun onFailure(call: Call<TicketValidationResponse>?, t: Throwable?) {
          t?.printStackTrace()
          Log.d("MLScannerA", "Error while syncing. ${t?.localizedMessage}")
          showSyncError("Ticket validation failed. Error: ${t?.localizedMessage}")
          hideProgress()
        }

        override fun onResponse(call: Call<TicketValidationResponse>?, response: Response<TicketValidationResponse>?) {
          // Hidden first, so the progress that syncTicket shows stays while its update runs.
          hideProgress()
          // A null response or body, as with an error status, is reported as no response from the
          // server.
          if (response != null && response.body() != null) {
            val resp = response.body()!!
            if (resp.success) {
              if (resp.ticket.ticketUsedDate == null) {
                syncTicket(resp.ticket.ticketQRCode, false)
              } else {
                showTicketAlreadyUsed(resp.ticket)
              }
            } else {
              showSyncError(getString(R.string.ticket_invalid))
            }
          } else {
            showSyncError("Ticket sync failed. No response from server.")
          }
        }
      })
    } else {
      Log.d("MLScannerA", "Validating QR Offline.")
      if (syncHelper != null) {
        syncHelper?.verifyTicketLocally(qr, object : SyncHelper.DBSyncListener<TicketValidationResponse> {
          override fun onSuccess(res: TicketValidationResponse) {
            if (res.success) {
              if (res.ticket.ticketUsedDate == null) {
                syncTicket(res.ticket.ticketQRCode, true)
              } else {
                showTicketAlreadyUsed(res.ticket)
              }
            } else {
              showSyncError(getString(R.string.ticket_invalid))
            }
          }

          override fun onError(error: String) {
            showSyncError(error)
          }

          override fun onProgress(progress: String) {

          }
        })
      }
    }
  }

  private fun confirmSync(qr: String, offline: Boolean) {
    val builder = AlertDialog.Builder(this)
    builder.setTitle("Confirm")
    builder.setMessage("Issuing ticket")

    builder.setPositiveButton("Confirm") { dialog, which ->
      syncTicket(qr, offline)
    }

    builder.setNegativeButton("Cancel") { dialog, which ->
      hideProgress()
    }

    builder.setCancelable(false)
    val dialog: AlertDialog = builder.create()
    dialog.show()
  }

  /**
   * Builds a TicketSyncItem from the code and the date text plus a midnight time, so Y-M-D becomes
   * Y-M-D 0:0:0. When online it sends the item at once through syncSingleTicket. When offline it
   * stores the item in SyncHelper's queue instead. Both paths show progress first, and only the
   * success outcomes go on to startScanWithDelay.
   */
  private fun syncTicket(qr: String, offline: Boolean) {
    if (currentUser == null) {
      showSyncError("Login user info unavailable. Please sign out and sign in again.")
    } else {
      val reqItem = TicketSyncItem()
      reqItem.ticketQrCode = qr
      reqItem.expiryDate = findViewById<TextView>(R.id.textDate).text.toString() +  " 0:0:0"
      val call = api!!.syncSingleTicket(reqItem)
      showProgress()
      if (!offline) {
        call.enqueue(object : Callback<SingleTicketSyncResult> {
          override fun onFailure(call: Call<SingleTicketSyncResult>?, t: Throwable?) {
            t?.printStackTrace()
            Log.d("MLScannerA", "Error while syncing. ${t?.localizedMessage}")
            showSyncError("Ticket sync failed. Network error.")
            hideProgress()
          }

          override fun onResponse(call: Call<SingleTicketSyncResult>?, response: Response<SingleTicketSyncResult>?) {
            if (response != null && response.body() != null) {
              val syncResult = response.body()!!
              if (syncResult.success) {
                showTicketValid(syncResult.ticket)
              } else {
                // The used-ticket case is chosen by an exact match on the server's status text;
                // any other failed status is shown word for word as an error.
                if (syncResult.status == "Ticket already used.") {
                  showTicketAlreadyUsed(syncResult.ticket)
                } else {
                  showSyncError(syncResult.status)
                }
              }
            } else {
              showSyncError("Ticket sync failed. No response from server.")
            }
            hideProgress()
          }
        })
      } else {
        if (syncHelper != null) {
          // A queue failure hides the progress bar and shows the error; no next scan starts.
          syncHelper?.addToSyncQueue(reqItem, object : SyncHelper.DBSyncListener<Boolean> {
            override fun onSuccess(response: Boolean) {
              hideProgress()
              showTicketAddedToSyncQueue(reqItem)
            }

            override fun onError(error: String) {
              hideProgress()
              showSyncError(error)
            }

            override fun onProgress(progress: String) {

            }
          })
        } else {
          hideProgress()
        }
      }
    }
  }

  /**
   * Called before each scan so the previous result does not linger over the next one.
   */
  private fun clearTicketStatus() {
    findViewById<TextView>(R.id.ticketResult).text = ""
  }

  /**
   * Echoes the queued code in the valid colour and starts the next scan after the two-second
   * delay.
   */
  private fun showTicketAddedToSyncQueue(ticket: TicketSyncItem) {
    findViewById<TextView>(R.id.ticketResult).setTextColor(ContextCompat.getColor(this, R.color.valid_color))
    findViewById<TextView>(R.id.ticketResult).text = "Ticket added to sync queue: (${ticket.ticketQrCode})"
    startScanWithDelay()
  }

  /**
   * Same colour and restart as the queued case, but with a fixed message.
   */
  private fun showTicketValid(ticket: Ticket) {
    findViewById<TextView>(R.id.ticketResult).setTextColor(ContextCompat.getColor(this, R.color.valid_color))
    findViewById<TextView>(R.id.ticketResult).text = "Expiry date successfully updated"
    startScanWithDelay()
  }

  /**
   * The used, expired and error displays do not restart scanning, so the loop pauses until the
   * operator acts.
   */
  private fun showTicketAlreadyUsed(ticket: Ticket) {
    findViewById<TextView>(R.id.ticketResult).setTextColor(ContextCompat.getColor(this, R.color.used_color))
    findViewById<TextView>(R.id.ticketResult).text = getString(R.string.ticket_used)
  }

  private fun showTicketExpired(ticket: Ticket) {
    findViewById<TextView>(R.id.ticketResult).setTextColor(ContextCompat.getColor(this, R.color.used_color))
    findViewById<TextView>(R.id.ticketResult).text = getString(R.string.ticket_expired)
  }

  private fun showSyncError(error: String) {
    findViewById<TextView>(R.id.ticketResult).setTextColor(ContextCompat.getColor(this, R.color.red_error))
    findViewById<TextView>(R.id.ticketResult).text = error
  }

  /**
   * Paired with hideProgress; both toggle the issue button so it cannot start another action in
   * the middle of a request.
   */
  private fun showProgress() {
    findViewById<ProgressBar>(R.id.syncProgress).visibility = View.VISIBLE
    findViewById<FancyButton>(R.id.issueTicket).isEnabled = false
  }

  private fun hideProgress() {
    // GONE, unlike the sync indicators' INVISIBLE, removes the bar from the layout entirely.
    findViewById<ProgressBar>(R.id.syncProgress).visibility = View.GONE
    findViewById<FancyButton>(R.id.issueTicket).isEnabled = true
  }

  /**
   * Enables the issue button only while a signed-in user is held.
   */
  private fun updateProfileDisplay() {
    if (currentUser != null) {
      findViewById<FancyButton>(R.id.issueTicket).isEnabled = true
    } else {
      findViewById<FancyButton>(R.id.issueTicket).isEnabled = false
    }
  }


  private fun checkPermission(): Boolean {
    return ContextCompat.checkSelfPermission(
        applicationContext,
        android.Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
  }

  //requesting permission
  private fun requestPermission() {
    ActivityCompat.requestPermissions(
        this,
        arrayOf(android.Manifest.permission.CAMERA),
        REQUEST_CAMERA
    )
  }

  // This function is called when user accept or decline the permission.
// Request Code is used to check which permission called this function.
// This request code is provided when user is prompt for permission.

  override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<String>,
      grantResults: IntArray
  ) {
    // Only the camera request is handled. An empty result array, which the platform returns when
    // the request is interrupted, is ignored.
    if (requestCode == REQUEST_CAMERA) {
      if (grantResults.size > 0) {

        val cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (cameraAccepted) {
          Toast.makeText(
              applicationContext,
              "Permission Granted, Now you can access camera",
              Toast.LENGTH_LONG
          ).show()
        } else {
          Toast.makeText(
              applicationContext,
              "Permission Denied, You cannot access and camera",
              Toast.LENGTH_LONG
          ).show()
          cameraDenied = true
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // When the platform says a rationale should be shown, meaning the user denied without
            // choosing never to be asked again, a dialog's OK button requests the permission
            // again. Cancel leaves it denied; resuming the screen does not ask again.
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
              showMessageOKCancel(
                  "You need to allow access to both the permissions",
                  DialogInterface.OnClickListener { dialog, which ->
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                      requestPermissions(arrayOf(android.Manifest.permission.CAMERA),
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

  private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
    android.support.v7.app.AlertDialog.Builder(this@IssueTicketActivity)
        .setMessage(message)
        .setPositiveButton("OK", okListener)
        .setNegativeButton("Cancel", null)
        .create()
        .show()
  }

  /**
   * Runs on every return to the screen, including when the scanner closes. It re-requests the
   * camera permission if it is missing and was not denied here, refreshes the signed-in user or
   * leaves for login, then binds Merlin.
   */
  public override fun onResume() {
    super.onResume()
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      if (!checkPermission() && !cameraDenied) {
        requestPermission()
      }
    }

    checkLoginState()

    merlin?.bind()
  }

  override fun onPause() {
    // Releases the binding made in onResume, so no connectivity callback reaches the screen while
    // it is paused.
    merlin?.unbind()
    super.onPause()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Only a successful scan with data is processed. Any other result for the scan request, such
    // as the user backing out of the scanner, asks whether to continue or stop.
    if (requestCode == SCAN_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
      val qr = data.getStringExtra("QR")
      // The scanner returns the marker MULTI_QR when it saw more than one code; that case is
      // rejected without counting.
      if (qr != "MULTI_QR") {
        scannedTicketCount++
        processQR(qr)
        // The count view is updated by a one-second timer rather than at once.
        countDownTimer = object : CountDownTimer(1000, 1000) {
          override fun onTick(millisUntilFinished: Long) {

          }

          override fun onFinish() {
            findViewById<TextView>(R.id.count).text = scannedTicketCount.toString()
          }

        }.start()
      } else {
        showMultiQRError()
      }
    } else if (requestCode == SCAN_REQUEST) {
      AlertDialog.Builder(this)
          .setMessage("Do you want to stop issuing ticket or continue?")
          .setPositiveButton("Continue", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                startScan()
            }
          })
          .setNegativeButton("Stop Ticket Issue", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
              finish()
            }
          })
          .create()
          .show()
    }
  }

  /**
   * Clears the old result, then opens the scanner; its result arrives in onActivityResult under
   * SCAN_REQUEST.
   */
  fun startScan() {
    clearTicketStatus()
    startActivityForResult(Intent(this, MLScannerActivity::class.java), SCAN_REQUEST)
  }

  /**
   * Waits two seconds so the result message stays readable, then opens the scanner again; ticks
   * are ignored.
   */
  fun startScanWithDelay() {
    countDownTimer = object : CountDownTimer(2000, 1000) {
      override fun onTick(millisUntilFinished: Long) {

      }

      override fun onFinish() {
        startScan()
      }

    }.start()
  }

  fun onCLickIssueTicket(view: View) {
    // The button acts on the flipper's visible page. On the date page it needs a chosen date, then
    // flips to the scan page, relabels itself STOP and opens the scanner. On the scan page it acts
    // as back.
    when (findViewById<ViewFlipper>(R.id.viewFlipper).currentView.id) {
      R.id.viewDatePicker -> {
        val text = findViewById<TextView>(R.id.textDate).text

        if (text.isNotEmpty()) {
          findViewById<ViewFlipper>(R.id.viewFlipper).showNext()
          findViewById<FancyButton>(R.id.issueTicket).setText("STOP")
          startScan()
        } else {
          val builder = AlertDialog.Builder(this)
          builder.setTitle("")
          builder.setMessage("Please set expiry date.")
          builder.setPositiveButton("Ok", null)
          val dialog: AlertDialog = builder.create()
          dialog.show()
        }
      }

      R.id.viewScanBarcode -> {
        onBackPressed()
      }
    }
  }

  private fun showMultiQRError() {
    val builder = AlertDialog.Builder(this)
    builder.setTitle("")
    builder.setMessage("Multiple barcodes detected. Please try again.")
    builder.setPositiveButton("Ok", null)
    val dialog: AlertDialog = builder.create()
    dialog.show()
  }

  public override fun onDestroy() {
    super.onDestroy()
    // Cancels the pending timer so a delayed startScan or count update cannot run after the screen
    // is gone.
    countDownTimer?.cancel()
  }

  private fun toLoginActivity() {
    startActivity(Intent(this, LoginActivity::class.java))
    finish()
  }

  private fun checkLoginState() {
    // Stores the signed-in user and enables the issue button; with no user it opens the login
    // screen and finishes this one.
    val currentUser = FirebaseAuth.getInstance().currentUser
    if (currentUser != null) {
      this.currentUser = currentUser
      updateProfileDisplay()
    } else {
      Log.d("MainActivity", "User not logged in.")
      toLoginActivity()
    }
  }

  companion object {
    fun start(context: Context) {
      // Launches this screen from any context with no extras.
      context.startActivity(Intent(context, IssueTicketActivity::class.java))
    }
  }
}
