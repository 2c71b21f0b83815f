/*
 * Retrofit callback for the request for newly added tickets, and the step before the used-ticket
 * sync. A network failure, an empty body or a reply with success false each report progress and
 * then call helper.updateUsedTickets straight away. A successful reply first stores its tickets
 * and the sync time on a background thread, then continues from the UI thread.
 */
package com.privevex.qrevent.database.helper

import com.privevex.qrevent.Utils
import com.privevex.qrevent.api.models.TicketResponse
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SyncHelperUpdateNewTicketsClosure internal constructor(
        private val helper: SyncHelper,
        private val listener: SyncHelper.DBSyncListener<String>) : Callback<TicketResponse> {

    override fun onFailure(call: Call<TicketResponse>?, t: Throwable?) {
        t?.printStackTrace()
        listener.onProgress("Error while loading new tickets from server.")
        helper.updateUsedTickets(listener)
    }

    override fun onResponse(call: Call<TicketResponse>?, response: Response<TicketResponse>?) {
        // A missing response or body is reported as progress, not as an error, so the sync still
        // goes on to used tickets.
        if (response == null || response.body() == null) {
            listener.onProgress("Error while loading new tickets from server.")
            helper.updateUsedTickets(listener)
            return
        }

        response.body()!!.apply {
            if (success) {

                listener.onProgress("Loaded new tickets..")

                // The database write is moved off the thread that delivered the response.
                this@SyncHelperUpdateNewTicketsClosure.doAsync {
                    helper.appDatabase.ticketsDAO().insertAll(tickets)

                    // The first ticket's add time becomes the stored sync time, which needs the
                    // reply to carry at least one ticket.
                    val lastSyncTimeStamp = tickets[0].ticketAddTime
                    Utils.setLastSyncedTime(helper.context, lastSyncTimeStamp)
                    // Control returns to the UI thread before the listener is told and the next
                    // step starts.
                    uiThread {
                        listener.onProgress("Loaded new tickets, now loading all used tickets from server.")
                        helper.updateUsedTickets(listener)
                    }
                }

            } else {
                listener.onProgress("No newly added tickets.")
                helper.updateUsedTickets(listener)
            }
        }

    }
}
