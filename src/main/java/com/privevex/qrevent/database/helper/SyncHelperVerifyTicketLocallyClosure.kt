package com.privevex.qrevent.database.helper

import com.privevex.qrevent.api.models.TicketValidationResponse
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class SyncHelperVerifyTicketLocallyClosure(
        private val helper: SyncHelper,
        private val qr: String,
        private val listener: SyncHelper.DBSyncListener<TicketValidationResponse>
) : (AnkoAsyncContext<SyncHelper>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<SyncHelper>) {
        try {
            // check in the ticket sync queue.

            val existing = helper.appDatabase.ticketSyncItemDAO().loadByQRCode(qr)

            if (existing != null) {
                p1.uiThread {
                    listener.onError("Ticket already used & queued for sync.")
                }
                return
            }

            val ticket = helper.appDatabase.ticketsDAO().loadByQRCode(qr)

            if (ticket != null) {
                val isValid = TicketValidationResponse()
                isValid.success = true
                isValid.error = null
                isValid.ticket = ticket

                p1.uiThread {
                    listener.onSuccess(isValid)
                }
            } else {
                p1.uiThread {
                    listener.onError("Ticket invalid.")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
