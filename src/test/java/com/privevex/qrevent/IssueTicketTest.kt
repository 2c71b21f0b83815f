/*
 * Drives the ticket issuing screen, opened either from the main screen or on its own, through
 * picking a date and scanning tickets. The first test checks that a scanned ticket gets the picked
 * date on the server, that backing out of the next scan asks whether to stop, and that stopping
 * finishes the screen. The second test checks three cases: the refusal when no date is set, the
 * answer for a ticket the server already marks used, and that an offline scan goes to the local
 * sync queue with the date.
 */
package com.privevex.qrevent

import android.content.DialogInterface
import android.view.View
import android.widget.ViewFlipper
import com.privevex.qrevent.database.AppDatabase
import com.privevex.qrevent.ui.IssueTicketActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.Executors

/** Job 8: issue tickets, giving each scanned ticket the picked expiry date. */
class IssueTicketTest : AppTest() {
    /** Picks the picker's first date (today) and gives it as the screen writes it. */
    private fun pickDate(issue: IssueTicketActivity): String {
        issue.findViewById<View>(R.id.viewDatePicker).performClick()
        // The date dialog's view tagged "set" confirms the picker's current date, which the screen
        // then writes into textDate.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>("set").performClick()
        return text(issue, R.id.textDate)
    }

    @Test
    fun eachScannedTicketGetsThePickedExpiryDate() {
        val main = startMain()
        main.findViewById<View>(R.id.issueTicket).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(IssueTicketActivity::class.java.name, started.component!!.className)
        val issue = Robolectric.buildActivity(IssueTicketActivity::class.java, started).setup().get()
        val date = pickDate(issue)
        // Month and day may have one or two digits, so the pattern accepts an unpadded date.
        assertTrue(date.matches(Regex("\\d{4}-\\d{1,2}-\\d{1,2}")))
        issue.findViewById<View>(R.id.issueTicket).performClick()
        assertEquals(R.id.viewScanBarcode, issue.findViewById<ViewFlipper>(R.id.viewFlipper).currentView.id)
        assertEquals("STOP", text(issue, R.id.issueTicket))

        answerScanner(issue, "QRE-0004")
        waitFor("the update") { text(issue, R.id.ticketResult) == "Expiry date successfully updated" }
        // The server keeps the picked date with a zero time appended, in the same unpadded form.
        assertEquals("$date 0:0:0", server.ticket("QRE-0004")["expiry_date"].asString)
        answerScanner(issue, null) // the next scan opens two seconds later; backing out of it asks
        assertEquals("1", text(issue, R.id.count))
        assertEquals("Do you want to stop issuing ticket or continue?", dialogText())
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(issue.isFinishing)
    }

    @Test
    fun issueNeedsADateRefusesUsedTicketsAndQueuesOffline() {
        startMain()
        // Started with no intent, unlike the first test, which used the main screen's.
        val issue = Robolectric.buildActivity(IssueTicketActivity::class.java).setup().get()
        issue.findViewById<View>(R.id.issueTicket).performClick()
        assertEquals("Please set expiry date.", dialogText())

        val date = pickDate(issue)
        issue.findViewById<View>(R.id.issueTicket).performClick()
        // The used date is set on the server after the first sync has already ended.
        server.ticket("QRE-0001").addProperty("ticket_used_date", "2026-12-18 09:00:00")
        answerScanner(issue, "QRE-0001")
        waitFor("the used answer") { text(issue, R.id.ticketResult) == "Ticket already used." }

        setOnline(false)
        // Starts the scan at once instead of waiting for the screen to reopen the scanner.
        issue.startScan()
        answerScanner(issue, "QRE-0005")
        waitFor("the queue") { text(issue, R.id.ticketResult) == "Ticket added to sync queue: (QRE-0005)" }
        // Reads the database on its own thread and blocks for the result. The queued row carries
        // the same date as the online update did.
        val queued = Executors.newSingleThreadExecutor().submit<String> {
            AppDatabase.getAppDatabase(app).ticketSyncItemDAO().loadByQRCode("QRE-0005").expiryDate
        }.get()
        assertEquals("$date 0:0:0", queued)
    }
}
