/*
 * Last step of a sync. It runs in the background, reads the most recently used local ticket and
 * builds the request for tickets used after that ticket's date. With no used ticket the date
 * passed is null. The call is enqueued from the UI thread. A successful reply is written back on
 * another background thread, and every path ends by calling the listener's onSuccess or onError.
 */
package com.privevex.qrevent.database.helper

import com.privevex.qrevent.api.models.TicketResponse
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handle loading of used tickets
* */

internal class SyncHelperUpdateUsedTicketsClosure(
        private val helper: SyncHelper,
        private val listener: SyncHelper.DBSyncListener<String>) : (AnkoAsyncContext<SyncHelper>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<SyncHelper>) {

        // Database access has to happen here, on the background thread, before switching to the UI
        // thread.
        val lastUsedTicket = helper.appDatabase.ticketsDAO().loadLastUsedTicket()
        val call = helper.api.getUsedTicketsAfter(lastUsedTicket?.ticketUsedDate)

        // Only the enqueue runs on the UI thread, and Retrofit performs the request
        // asynchronously.
        asyncContext.uiThread {
            call.enqueue(object : Callback<TicketResponse> {

                override fun onFailure(call: Call<TicketResponse>?, t: Throwable?) {
                    t?.printStackTrace()
                    listener.onError("Error while loading used tickets from server.")
                }

                override fun onResponse(call: Call<TicketResponse>?, response: Response<TicketResponse>?) {
                    // Unlike the new-ticket step, a missing body here ends the sync with onError,
                    // since no later step follows.
                    if (response == null || response.body() == null) {
                        listener.onError("Error while loading used tickets from server.")
                        return
                    }

                    val res = response.body()!!
                    // A reply with success false counts as nothing new and still ends the sync
                    // with onSuccess.
                    if (res.success) {
                        listener.onProgress("Loaded used tickets..")

                        // The returned tickets are inserted off the UI thread, and only the
                        // listener calls go back to it.
                        doAsync {
                            try {
                                helper.appDatabase.ticketsDAO().insertAll(res.tickets)

                                uiThread {
                                    listener.onSuccess("Sync success")
                                }
                            }catch (e: Exception){
                                // Insert failures are caught here so the listener still gets
                                // onError rather than never hearing back.
                                uiThread {
                                    e.printStackTrace()
                                    listener.onError("Error while updating used tickets from server.")
                                }
                            }
                        }

                    } else {
                        listener.onSuccess("No newly used  tickets.")
                    }

                }
            })
        }

    }
}
