/*
 * Checks a scanned QR code against the local database on a background thread and reports the
 * result on the UI thread. The sync queue is checked first, and a match there means the ticket has
 * already been used. Otherwise a match in the tickets table is wrapped in a
 * TicketValidationResponse with success true and no error.
 */
package com.privevex.qrevent.database.helper

import com.privevex.qrevent.api.models.TicketValidationResponse
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class SyncHelperVerifyTicketLocallyClosure(
        private val helper: SyncHelper,
        private val qr: String,
        private val listener: SyncHelper.DBSyncListener<TicketValidationResponse>
) : (AnkoAsyncContext<SyncHelper>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<SyncHelper>) {
        try {
            // check in the ticket sync queue.

            val existing = helper.appDatabase.ticketSyncItemDAO().loadByQRCode(qr)

            // Because the queue is checked before the ticket table, a code already queued is
            // rejected even though its ticket row is still present.
            if (existing != null) {
                asyncContext.uiThread {
                    listener.onError("Ticket already used & queued for sync.")
                }
                // Returning here stops the ticket lookup, so the listener gets exactly one
                // callback for a queued code.
                return
            }

            val ticket = helper.appDatabase.ticketsDAO().loadByQRCode(qr)

            if (ticket != null) {
                // The response is built locally, so local and server checks can report through the
                // same type.
                val isValid = TicketValidationResponse()
                isValid.success = true
                isValid.error = null
                isValid.ticket = ticket

                asyncContext.uiThread {
                    listener.onSuccess(isValid)
                }
            } else {
                asyncContext.uiThread {
                    listener.onError("Ticket invalid.")
                }
            }
        } catch (e: Exception) {
            // An exception is only printed, and the listener receives no callback in that case.
            e.printStackTrace()
        }
    }
}
