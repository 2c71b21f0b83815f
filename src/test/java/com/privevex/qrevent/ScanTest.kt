/*
 * Checks ticket scanning from the main screen, with the scanner answered directly through
 * answerScanner. Online scans are checked against the server, and offline scans against the local
 * database and sync queue. It also feeds MLScannerActivity a drawn camera frame to check which
 * code it returns, and runs the camera permission flow on the main and issue screens. Online scans
 * of valid tickets end in a confirm dialog, and the test's choice there decides whether the ticket
 * is used.
 */
package com.privevex.qrevent

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.privevex.qrevent.database.AppDatabase
import com.privevex.qrevent.scanners.mlvision.MLScannerActivity
import com.privevex.qrevent.ui.IssueTicketActivity
import com.privevex.qrevent.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Executors

/** Jobs 4, 5 and 11: scan a ticket and use it, online and offline, and the camera permission. */
class ScanTest : AppTest() {
    private fun scan(main: MainActivity, qr: String) {
        // The fbMblVision button opens the scanner for a result.
        main.findViewById<View>(R.id.fbMblVision).performClick()
        answerScanner(main, qr)
    }

    private fun result(main: MainActivity) = text(main, R.id.ticketResult)

    @Test
    fun onlineScanUsesAValidTicketOnce() {
        val main = startMain()
        scan(main, "QRE-0001")
        waitFor("the confirm dialog") { dialogText() == "Ticket is valid. Use ticket?" }
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor("the use") { result(main).startsWith("Ticket successfully synced.") }
        // The full answer continues on a second line after the success text.
        assertEquals("Ticket successfully synced. \n Red - QRE-0001", result(main))
        // The server records the email that signIn uses by default as the ticket's staff.
        assertEquals("staff@example.com", server.ticket("QRE-0001")["staff_email"].asString)

        scan(main, "QRE-0001")
        // Scanning the same code again is refused, now that the server marks it used.
        waitFor("the second answer") { result(main) == "Ticket already used." }
    }

    @Test
    fun usedExpiredInvalidAndMultipleCodesAreRefused() {
        val main = startMain()
        scan(main, "QRE-0002")
        waitFor("the confirm dialog") { dialogText() == "Ticket is valid. Use ticket?" }
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        // Declining the confirm dialog leaves the ticket unused on the server.
        assertTrue(server.ticket("QRE-0002")["ticket_used_date"].isJsonNull)

        // An expiry date in the past, written unpadded, makes the next scan answer that the ticket
        // is expired.
        server.ticket("QRE-0002").addProperty("expiry_date", "2020-1-5 0:0:0")
        scan(main, "QRE-0002")
        waitFor("the expired answer") { result(main) == "Ticket expired." }
        scan(main, "NOT-A-TICKET")
        waitFor("the invalid answer") { result(main) == "Ticket invalid." }
        // MULTI_QR is what the scanner returns when it sees more than one code. The screen answers
        // with a dialog that is already shown when answerScanner returns.
        scan(main, "MULTI_QR")
        assertEquals("Multiple barcodes detected. Please try again.", dialogText())
    }

    @Test
    fun offlineScanQueuesTheTicketOnce() {
        val main = startMain()
        // Goes offline after the first sync, so the validity check relies on the local data.
        setOnline(false)
        scan(main, "QRE-0003")
        waitFor("the confirm dialog") { dialogText() == "Ticket is valid. Use ticket?" }
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor("the queue") { result(main) == "Ticket added to sync queue: (QRE-0003)" }
        // Reads the queue on its own thread; it must hold exactly one item, for the signed-in
        // user.
        val queue = Executors.newSingleThreadExecutor().submit<List<String>> {
            AppDatabase.getAppDatabase(app).ticketSyncItemDAO().getAll().map { it.ticketQrCode + " by " + it.staffEmail }
        }.get()
        assertEquals(listOf("QRE-0003 by staff@example.com"), queue)

        scan(main, "QRE-0003")
        // A second offline scan of the same code finds it already in the queue.
        waitFor("the second answer") { result(main) == "Ticket already used & queued for sync." }
        scan(main, "NOT-A-TICKET")
        waitFor("the invalid answer") { result(main) == "Ticket invalid." }
    }

    @Test
    fun scannerAnswersTheCodeInTheFrameOrMultipleCodes() {
        // Builds a new scanner on each call and gives it one preview frame holding the codes. The
        // answer is the "QR" extra of the scanner's result, or null when it set no result.
        fun frameScan(vararg codes: String): String? {
            val scanner = Robolectric.buildActivity(MLScannerActivity::class.java).setup().get()
            // The scanner's private camera field gives the Camera whose preview size and callback
            // the frame must match.
            val camera = MLScannerActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scanner) as Camera
            val size = camera.parameters.previewSize
            // One luminance byte per pixel at -1, which is 255 unsigned and so white, followed by
            // half as many bytes again for colour at -128, the neutral 128 unsigned. The result is
            // a blank white frame of width × height × 3/2 bytes.
            val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
            codes.forEachIndexed { i, code ->
                val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200)
                // Each 200-pixel code is drawn in black (luminance 0) at row offset 100 and column
                // offset 20 + 260 × i. The second code therefore starts at column 280, 60 pixels
                // after the first ends at 220. Two codes need a preview at least 480 wide and 300
                // high.
                for (y in 0 until 200) for (x in 0 until 200) if (matrix[x, y]) frame[(y + 100) * size.width + x + 20 + 260 * i] = 0
            }
            shadowOf(camera).invokePreviewCallback(frame)
            return shadowOf(scanner).resultIntent?.getStringExtra("QR")
        }
        // A blank frame gives no result.
        assertNull(frameScan())
        assertEquals("QRE-0004", frameScan("QRE-0004"))
        assertEquals("MULTI_QR", frameScan("QRE-0004", "QRE-0005"))
    }

    @Test
    fun cameraPermissionIsAskedAgainAfterTheRationaleButNotOnReturnAfterADenial() {
        // Undoes the grant made in startServer, so each screen asks for the permission on setup.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        signIn()
        for (controller in listOf(Robolectric.buildActivity(MainActivity::class.java).setup(),
                Robolectric.buildActivity(IssueTicketActivity::class.java).setup())) {
            val activity = controller.get()
            val ask = shadowOf(activity).lastRequestedPermission
            assertTrue(ask.requestedPermissions.contains(Manifest.permission.CAMERA))
            // With the rationale flag set, the denial leads to the dialog that explains and asks
            // again.
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
            activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals("Permission Denied, You cannot access and camera", ShadowToast.getTextOfLatestToast())
            assertEquals("You need to allow access to both the permissions", dialogText())
            clickDialog(DialogInterface.BUTTON_POSITIVE)
            val again = shadowOf(activity).lastRequestedPermission
            // Confirming the dialog made a new request.
            assertNotSame(ask, again)
            controller.pause().resume() // the system's prompt closing
            // Resuming does not ask again, so the latest request is still the same object.
            assertSame(again, shadowOf(activity).lastRequestedPermission)
            // The grant is answered with the first request's code and permissions.
            activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            assertEquals("Permission Granted, Now you can access camera", ShadowToast.getTextOfLatestToast())
        }
    }
}
