/*
 * Walks the issue-and-print flow: the password dialog on the main screen, the print screen it
 * opens, the confirm dialog, the printer list chosen for a result, and the print. Printer's
 * simulated state is reset before each test. decode reads back the QR code of the printed bitmap
 * so it can be looked up in the local database. The tests cover a good print, wrong and empty
 * passwords, a screen with no unused ticket, backing out of the printer list, and warnings from
 * the printer's status.
 */
package com.privevex.qrevent

import android.content.DialogInterface
import android.graphics.Bitmap
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.epson.epos2.printer.Printer
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.privevex.qrevent.database.AppDatabase
import com.privevex.qrevent.printer.PrinterDiscoveryActivity
import com.privevex.qrevent.ui.IssueAndPrintActivity
import com.privevex.qrevent.ui.MainActivity
import com.privevex.qrevent.ui.dialogs.IssuePrintAuthDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Executors

/** Job 9: issue and print a random unused ticket. */
class PrintTest : AppTest() {
    @Before
    fun newPrinter() = Printer.resetSimulation()

    private fun authenticate(main: MainActivity, password: String) {
        main.findViewById<View>(R.id.issueAndPrint).performClick()
        // The click shows a DialogFragment through a transaction; executing it now lets
        // findFragmentByTag find the fragment and its dialog.
        main.supportFragmentManager.executePendingTransactions()
        val dialog = (main.supportFragmentManager.findFragmentByTag(IssuePrintAuthDialog.TAG) as DialogFragment).dialog!!
        dialog.window!!.decorView.findViewWithTag<EditText>("password").setText(password)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
    }

    private fun printScreen(): IssueAndPrintActivity {
        val main = startMain()
        // The same password that signIn typed, so the check passes.
        authenticate(main, "secret")
        waitFor("the print screen") { ShadowToast.getTextOfLatestToast() == "Success!" }
        // The print screen is built from the intent the main screen started, so it gets whatever
        // the main screen put in that intent.
        return Robolectric.buildActivity(IssueAndPrintActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** Next print, Print, then the first printer of the list, or Back from the list. */
    private fun printNext(screen: IssueAndPrintActivity, choosePrinter: Boolean = true) {
        screen.findViewById<View>(R.id.nextPrint).performClick()
        waitFor("the confirm dialog") { dialogText() == "Print ticket ?" }
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // Confirming starts the printer list for a result; the request is taken here and answered
        // below.
        val request = shadowOf(screen).nextStartedActivityForResult
        val printers = Robolectric.buildActivity(PrinterDiscoveryActivity::class.java, request.intent).setup().get()
        if (choosePrinter) {
            // The list has no id here, so it is found as the content view's first child.
            val list = printers.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ListView
            // The list may fill after setup, so the click waits for a first entry.
            waitFor("a printer") { list.adapter.count > 0 }
            shadowOf(list).performItemClick(0)
        } else {
            printers.onBackPressed()
        }
        // Whatever the list set, a chosen printer or a cancel, goes back to the print screen
        // unchanged.
        shadowOf(screen).receiveResult(request.intent, shadowOf(printers).resultCode, shadowOf(printers).resultIntent)
    }

    private fun decode(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        // getPixels copies ARGB colours row by row, using the bitmap width as the row stride;
        // RGBLuminanceSource turns them into grey levels.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // QRCodeReader throws when it finds no code in the image, which fails the test.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    @Test
    fun printsTheQrCodeOfARandomUnusedTicket() {
        val screen = printScreen()
        printNext(screen)
        waitFor("the print") { text(screen, R.id.printStatus) == "Print success" }
        // single() fails unless exactly one page was printed.
        val code = decode(Printer.printed().single())
        // Looks up the decoded code in the local database on another thread. The ticket must exist
        // there and be unused.
        val ticket = Executors.newSingleThreadExecutor().submit<com.privevex.qrevent.database.entities.Ticket> {
            AppDatabase.getAppDatabase(app).ticketsDAO().loadByQRCode(code)
        }.get()
        assertNull(ticket.ticketUsedDate)
        assertEquals("Printer TM-m30 (stand-in)", text(screen, R.id.pName))
        assertEquals("Target: TCP:127.0.0.1", text(screen, R.id.target))
        assertEquals("Interface: TCP", text(screen, R.id.interfc))
        assertEquals("Address: 127.0.0.1", text(screen, R.id.address))
        // A fresh simulation reports no status warnings.
        assertEquals("", text(screen, R.id.printWarning))
    }

    @Test
    fun wrongOrEmptyPasswordFailsTheAuthentication() {
        val main = startMain()
        for (password in listOf("wrong", "")) {
            // Resetting the toast each round keeps the wait from passing on the previous round's
            // identical message.
            ShadowToast.reset()
            authenticate(main, password)
            waitFor("the answer") { ShadowToast.getTextOfLatestToast() == "Auth failed! Check your password and try again." }
        }
        // Neither password opened the print screen.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun noUnusedTicketIsReported() {
        // Opened straight away, with no sign-in and no sync run.
        val screen = Robolectric.buildActivity(IssueAndPrintActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.nextPrint).performClick()
        waitFor("the answer") { text(screen, R.id.ticketStatus) == "Could not find random unused ticket." }
    }

    @Test
    fun backFromThePrinterListPrintsNothingAndPrinterWarningsShow() {
        val screen = printScreen()
        printNext(screen, choosePrinter = false)
        assertTrue(Printer.printed().isEmpty())
        assertEquals("", text(screen, R.id.printStatus))

        // Paper near its end and battery level 1 each add a message. The screen shows them joined,
        // with the paper message first.
        Printer.setSimulatedStatus(Printer.PAPER_NEAR_END, Printer.BATTERY_LEVEL_1)
        printNext(screen)
        waitFor("the print") { text(screen, R.id.printStatus) == "Print success" }
        // The warnings may appear after the success status, so they get their own wait.
        waitFor("the warnings") { text(screen, R.id.printWarning).isNotEmpty() }
        assertEquals(app.getString(R.string.handlingmsg_warn_receipt_near_end) + app.getString(R.string.handlingmsg_warn_battery_near_end),
                text(screen, R.id.printWarning))
    }
}
