/*
 * Covers the login screen, the sign-in screen it opens for a result, and the approval screen,
 * whose answers come from the ApiServer's users. Each test signs in as a user the server treats
 * differently, by email or provider. It then checks the message shown, the next screen started, or
 * the sign-out. nextScreen removes the started intent it reads, so calling it twice checks that
 * exactly one screen was started.
 */
package com.privevex.qrevent

import android.app.Activity
import android.view.View
import com.firebase.ui.auth.AuthStandInActivity
import com.google.firebase.auth.FirebaseAuth
import com.privevex.qrevent.ui.LoginActivity
import com.privevex.qrevent.ui.LoginVerificationActivity
import com.privevex.qrevent.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 2, 3 and 10: sign in, login approval and sign out. */
class SignInTest : AppTest() {
    /**
     * Pops the next started intent and gives its class name, or null when none is left.
     */
    private fun nextScreen(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * Builds and resumes the approval screen; the tests wait on it right after setup.
     */
    private fun verification(): LoginVerificationActivity = Robolectric.buildActivity(LoginVerificationActivity::class.java).setup().get()

    @Test
    fun signInOpensTheSignInScreenThenTheApprovalScreen() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()
        login.findViewById<View>(R.id.signInBtn).performClick()
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(AuthStandInActivity::class.java.name, request.intent.component!!.className)
        // The sign-in screen is driven with the very intent the login screen sent.
        val result = signIn(intent = request.intent)
        // Clears any started activities left in the queue, so nextScreen below sees only what the
        // result starts.
        shadowOf(login).clearNextStartedActivities()
        controller.pause() // the result arrives just before the screen resumes
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, result)
        controller.resume()
        assertEquals(LoginVerificationActivity::class.java.name, nextScreen(login))
        assertNull(nextScreen(login))
        assertTrue(login.isFinishing)
    }

    @Test
    fun cancelledSignInShowsLoginCancelled() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.signInBtn).performClick()
        val request = shadowOf(login).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(AuthStandInActivity::class.java, request.intent).setup().get()
        // Backing out of the sign-in screen sets RESULT_CANCELED, which is passed on unchanged.
        screen.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_CANCELED, shadowOf(screen).resultIntent)
        assertEquals("Login cancelled.", dialogText())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun signedInUserSkipsTheLoginScreen() {
        signIn()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A user already signed in is sent straight to approval during setup, with no click.
        assertEquals(LoginVerificationActivity::class.java.name, nextScreen(login))
    }

    @Test
    fun approvedUserGoesOnToTheMainScreen() {
        signIn()
        val screen = verification()
        // An approved user's screen finishes and starts the main screen.
        waitFor("the main screen") { screen.isFinishing }
        assertEquals(MainActivity::class.java.name, nextScreen(screen))
        // Waiting another half second shows that the main screen is started only once.
        runFor(500)
        assertNull(nextScreen(screen))
    }

    @Test
    fun rejectedUserIsToldSo() {
        // This email gets the rejected answer from the server's data.
        signIn("rejected@example.com")
        val screen = verification()
        waitFor("the answer") { text(screen, R.id.loadingMessage) == "Your login is rejected." }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.logoutBtn).visibility)
    }

    @Test
    fun unknownUserFilesARequestThenWaitsForApproval() {
        // An email unknown to the server's data, signed in through the google.com provider.
        signIn("new@example.com", "google.com")
        val screen = verification()
        waitFor("the request") { text(screen, R.id.loadingMessage) == "Request for Login Approval is submitted successfully." }
        val user = server.user(FirebaseAuth.getInstance().currentUser!!.uid)!!
        assertEquals("request_approval", user["status"].asString)
        // The google.com provider is filed as login type gmail.
        assertEquals("gmail", user["login_type"].asString)
        // Asking again now finds the filed request still pending.
        screen.requestUIDVerification()
        waitFor("the pending answer") { text(screen, R.id.loadingMessage).startsWith("Your login is under request for approval.") }
    }

    @Test
    fun offlineApprovalShowsNoConnection() {
        signIn()
        setOnline(false)
        val screen = verification()
        // The offline message is already shown right after setup, with no wait.
        assertEquals("Sorry, there is no internet connection. Please try again later..", text(screen, R.id.loadingMessage))
    }

    @Test
    fun signOutFromTheApprovalAndMainScreensReturnsToLogin() {
        signIn("rejected@example.com")
        val screen = verification()
        waitFor("the answer") { text(screen, R.id.loadingMessage) == "Your login is rejected." }
        screen.findViewById<View>(R.id.logoutBtn).performClick()
        // Logging out finishes the screen and starts the login screen.
        waitFor("the login screen") { screen.isFinishing }
        assertEquals(LoginActivity::class.java.name, nextScreen(screen))
        assertNull(FirebaseAuth.getInstance().currentUser)

        // startMain signs in again after the sign-out.
        val main = startMain()
        main.findViewById<View>(R.id.logoutBtn).performClick()
        waitFor("the login screen") { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, nextScreen(main))
        assertEquals("Successfully signed out.", ShadowToast.getTextOfLatestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
