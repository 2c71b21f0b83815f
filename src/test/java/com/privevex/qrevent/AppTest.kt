/*
 * Gives every screen test a common harness: each test starts with a fresh ApiServer loaded from
 * the stub data file, the database singleton cleared, nobody signed in, camera permission granted
 * and the network online. The server is stopped after each test. Tests then drive the app through
 * signIn and startMain, and use waitFor to pump the main looper while the app's background work
 * finishes. answerScanner, dialogText and clickDialog act for the user at the scanner and at
 * dialogs, and clickDialog idles the looper so a click's posted work has run before the test
 * checks its effects.
 */
package com.privevex.qrevent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import apiserver.ApiServer
import com.firebase.ui.auth.AuthStandInActivity
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.privevex.qrevent.database.AppDatabase
import com.privevex.qrevent.scanners.mlvision.MLScannerActivity
import com.privevex.qrevent.ui.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.time.Duration

/** Runs each test with the API server stand-in on its default address, a new database and no user signed in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ApiServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // The data file is read relative to the test's working directory, so a missing file fails
        // the test before the server starts.
        server = ApiServer(8086, File("stubs/apiserver/data.json").readText())
        server.start()
        // Clears the private static INSTANCE field of AppDatabase. The next getAppDatabase call
        // then builds a database for this test's application instead of reusing one made in an
        // earlier test.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        FirebaseAuth.getInstance().signOut()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        setOnline(true)
    }

    @After
    fun stopServer() = server.stop()

    fun setOnline(online: Boolean) {
        // A connected Wi-Fi network; offline is modelled as no active network at all, not as a
        // disconnected one.
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(if (online) info else null)
        // The broadcast lets registered receivers notice the change, since setting the shadow's
        // state alone does not notify them.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /** Runs the main looper until the condition holds: the app's network and database work runs on other threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // Each turn advances the main looper by 10 ms of its clock and sleeps 10 ms of real time,
        // so posted callbacks run and other threads make progress. The 15 s deadline is real time
        // and is checked only after the condition is false.
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // millis must stay below waitFor's 15-second limit, or the check fails before the time is
        // up.
        waitFor("$millis ms") { System.currentTimeMillis() > end }
    }

    /** Signs in through the sign-in service's screen opened by [intent], as LoginActivity opens it; gives the screen's result. */
    fun signIn(email: String = "staff@example.com", provider: String = "password", intent: Intent = AuthUI.getInstance()
            .createSignInIntentBuilder().setAvailableProviders(listOf(AuthUI.IdpConfig.EmailBuilder().build(),
                    AuthUI.IdpConfig.GoogleBuilder().build())).build()): Intent? {
        val screen = Robolectric.buildActivity(AuthStandInActivity::class.java, intent).setup().get()
        val root = screen.window.decorView
        // The tag is built from the provider id, so "password" clicks provider_password and
        // "google.com" clicks provider_google.com.
        root.findViewWithTag<View>("provider_$provider").performClick()
        root.findViewWithTag<EditText>("email").setText(email)
        root.findViewWithTag<EditText>("name").setText("Staff")
        root.findViewWithTag<EditText>("password").setText("secret")
        root.findViewWithTag<View>("sign_in").performClick()
        // Null when the screen set no result.
        return shadowOf(screen).resultIntent
    }

    /** The main screen of a signed-in, approved user, once its first sync has ended; [whileSyncing] sees it started. */
    fun startMain(whileSyncing: (MainActivity) -> Unit = {}): MainActivity {
        // The sign-in result is not used; startMain relies only on the user now being signed in.
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        whileSyncing(main)
        waitFor("the first sync") { main.findViewById<View>(R.id.dbSyncProgress).visibility == View.INVISIBLE }
        return main
    }

    /** Waits until [activity] opens the scanner, then answers it with [qr], or backs out of it when [qr] is null. */
    fun answerScanner(activity: Activity, qr: String?) {
        var request: ShadowActivity.IntentForResult? = null
        waitFor("the scanner") {
            // nextStartedActivityForResult removes the request it returns, so any other activity
            // started for a result while waiting is dropped. The last request read is the
            // scanner's.
            request = shadowOf(activity).nextStartedActivityForResult
            request?.intent?.component?.className == MLScannerActivity::class.java.name
        }
        // A null qr answers RESULT_CANCELED with no data; any other value answers RESULT_OK with
        // the code in the "QR" extra, the same extra the scanner itself sets.
        shadowOf(activity).receiveResult(request!!.intent, if (qr == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
                qr?.let { Intent().putExtra("QR", it) })
    }

    /**
     * Gives the text "null" when no dialog has been shown or the dialog has no message view,
     * because toString is called on a null text.
     */
    fun dialogText(): String = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text.toString()

    fun clickDialog(which: Int) {
        val dialog = ShadowDialog.getLatestDialog()
        (dialog as? android.app.AlertDialog)?.getButton(which)?.performClick()
                ?: (dialog as android.support.v7.app.AlertDialog).getButton(which).performClick()
        // Idling runs whatever the click posted to the main thread before the caller checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
}
