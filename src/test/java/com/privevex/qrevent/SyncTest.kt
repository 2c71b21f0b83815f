/*
 * Checks the sync between the ApiServer and the local database in four settings: the first sync
 * MainActivity runs, a sync started through SyncHelper, the periodic TicketSyncJob run through
 * android-job's service, and the sync after the network comes back. Database reads and queue
 * inserts go through inBackground, which runs them on a new thread and blocks for the result. Log
 * counts from ShadowLog show how often a sync step ran.
 */
package com.privevex.qrevent

import android.view.View
import android.widget.ImageView
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import com.evernote.android.job.v21.PlatformJobService
import com.privevex.qrevent.database.AppDatabase
import com.privevex.qrevent.database.entities.TicketSyncItem
import com.privevex.qrevent.database.helper.SyncHelper
import com.privevex.qrevent.database.helper.TicketSyncJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Executors

/** Jobs 6 and 7: the sync of the local database with the server, in the foreground and as a background job. */
class SyncTest : AppTest() {
    private val db get() = AppDatabase.getAppDatabase(app)

    /**
     * Any exception in task reaches the caller wrapped by Future.get.
     */
    private fun <T> inBackground(task: () -> T): T = Executors.newSingleThreadExecutor().submit<T>(task).get()

    /**
     * Queues a used ticket for upload, with only its code and used date set.
     */
    private fun queue(qr: String) = inBackground { db.ticketSyncItemDAO().insert(TicketSyncItem().apply { ticketQrCode = qr; ticketUsedDate = "2026-12-18 10:00:00" }) }

    /**
     * Counts the log lines for tag that begin with message, so messages with details after the
     * prefix still count.
     */
    private fun logs(tag: String, message: String) = ShadowLog.getLogsForTag(tag).count { it.msg.startsWith(message) }

    @Test
    fun firstSyncLoadsTheBundleThenPushesTheQueueAndPullsNewAndUsedTickets() {
        // Marked used on the server only, so pulling it shows up as a local used date.
        server.ticket("QRE-0003").addProperty("ticket_used_date", "2026-12-18 09:00:00")
        queue("QRE-0002")

        val main = startMain { started ->
            assertEquals(View.VISIBLE, started.findViewById<View>(R.id.dbSyncProgress).visibility)
            assertFalse(started.findViewById<View>(R.id.fbMblVision).isEnabled) // resumed while the sync runs
        }
        // The bundled data is loaded once and holds 5 tickets; the server adds one more, giving
        // the 6 counted below.
        assertEquals(1, logs("SyncHelper", "Database loaded from local file. Total tickets in db: 5."))
        // The queued used date reached the server, and the queue is empty afterwards.
        assertEquals("2026-12-18 10:00:00", server.ticket("QRE-0002")["ticket_used_date"].asString)
        assertEquals(0, inBackground { db.ticketSyncItemDAO().getAll().size })
        assertEquals(6, inBackground { db.ticketsDAO().ticketCount })
        // The local used tickets are the pushed one and the pulled one, in this order.
        assertEquals(listOf("QRE-0002", "QRE-0003"), inBackground { db.ticketsDAO().getAll().filter { it.ticketUsedDate != null }.map { it.ticketQRCode } })
        assertEquals("2026-06-01 09:00:00", Utils.getLastSyncedTime(app))
        assertTrue(main.findViewById<View>(R.id.fbMblVision).isEnabled)
        // The first sync leaves exactly one sync job scheduled under the job's tag.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(TicketSyncJob.TAG).size)
    }

    @Test
    fun ticketQueuedWhileTheQueueIsSentStaysQueued() {
        queue("QRE-0002")
        var end: String? = null
        // The listener sets end on success or on error, so the wait below ends either way.
        SyncHelper(app).syncTicketsLocally(object : SyncHelper.DBSyncListener<String> {
            override fun onSuccess(response: String) { end = response }
            override fun onProgress(progress: String) {}
            override fun onError(error: String) { end = error }
        })
        waitFor("the upload") { !server.ticket("QRE-0002")["ticket_used_date"].isJsonNull }
        // Queued after the upload reached the server but before the sync ends. Only the item that
        // was sent is removed from the queue.
        queue("QRE-0003")
        waitFor("the end of the sync") { end != null }
        assertEquals(listOf("QRE-0003"), inBackground { db.ticketSyncItemDAO().getAll().map { it.ticketQrCode } })
    }

    @Test
    fun backgroundJobRunsTheSyncAndFailsOnceWhenTheServerIsGone() {
        TicketSyncJob.schedulePeriodic()
        val request = JobManager.instance().getAllJobRequestsForTag(TicketSyncJob.TAG).single()
        val service = Robolectric.setupService(PlatformJobService::class.java)
        fun run(): Job.Result {
            val result = Executors.newSingleThreadExecutor().submit<Job.Result> {
                // Runs the pending job request directly on a worker thread and returns its result.
                JobProxy.Common(service, JobCat("test"), request.jobId).run { executeJobRequest(getPendingRequest(true, true)!!, null) }
            }
            // Waiting through waitFor keeps the main looper running while the job works.
            waitFor("the job") { result.isDone }
            return result.get()
        }
        assertEquals(Job.Result.SUCCESS, run())
        assertEquals(6, inBackground { db.ticketsDAO().ticketCount })

        server.stop()
        Thread.sleep(2100) // android-job holds back a periodic job for 2 s after a run
        // With the server stopped, the same job now fails.
        assertEquals(Job.Result.FAILURE, run())
        // Gives the failure's log line time to arrive before counting; it must appear exactly
        // once.
        runFor(1000)
        assertEquals(1, logs(TicketSyncJob.TAG, "Error while loading used tickets from server."))
    }

    @Test
    fun goingOfflineShowsItAndReconnectingSyncsAgain() {
        val main = startMain()
        val icon = main.findViewById<ImageView>(R.id.internetIcon)
        setOnline(false)
        // The icon's drawable is checked by the resource it was made from.
        waitFor("the offline icon") { shadowOf(icon.drawable).createdFromResId == R.drawable.wifi_off }
        assertEquals("Offline.", ShadowToast.getTextOfLatestToast())

        setOnline(true)
        waitFor("the online icon") { shadowOf(icon.drawable).createdFromResId == R.drawable.wifi_on }
        assertEquals("Online.", ShadowToast.getTextOfLatestToast())
        // The reconnect starts a second accepted sync request; the first was startMain's.
        waitFor("the second sync") { logs("SyncHelper", "Sync request accepted.") == 2 }
        waitFor("its end") { main.findViewById<View>(R.id.dbSyncProgress).visibility == View.INVISIBLE }
        assertTrue(main.findViewById<View>(R.id.fbMblVision).isEnabled)
    }
}
