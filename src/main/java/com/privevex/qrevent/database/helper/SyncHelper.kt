/*
 * Keeps the device and the server in step on tickets, using a local database and a REST API built
 * with Retrofit. Sync items queued on the device are sent to the server first, and then tickets
 * newer than the last sync time are fetched. Every path out of syncQueuedTickets calls
 * updateNewTickets, whether the queue is empty, the request fails or an exception is thrown.
 * Database work runs on background threads through doAsync, and results and progress text reach
 * the caller through DBSyncListener.
 */
package com.privevex.qrevent.database.helper

import android.content.Context

import com.privevex.qrevent.Utils
import com.privevex.qrevent.api.QREventAPI
import com.privevex.qrevent.api.RetrofitClientInstance
import com.privevex.qrevent.api.models.TicketSyncRequest
import com.privevex.qrevent.api.models.TicketSyncResult
import com.privevex.qrevent.api.models.TicketValidationResponse
import com.privevex.qrevent.database.AppDatabase
import com.privevex.qrevent.database.entities.TicketSyncItem

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The context opens the database and is used again later to read the stored last-synced time.
 */
class SyncHelper(internal var context: Context) {

    internal var api: QREventAPI
    internal var appDatabase: AppDatabase

    /**
     * Both handles are set here, before any method can run, so every method may use api and
     * appDatabase without checks.
     */
    init {
        val client = RetrofitClientInstance.getRetrofitInstance()
        api = client.create(QREventAPI::class.java)
        appDatabase = AppDatabase.getAppDatabase(context)
    }

    val TAG = "SyncHelper"

    /**
     * The local sync work runs off the main thread in a closure object that receives this helper
     * and the listener.
     */
    fun syncTicketsLocally(listener: DBSyncListener<String>) {
        doAsync(task = SyncHelperSyncTicketsLocallyClosure(this, listener))
    }

    /**
     * All queued items go to the server in a single TicketSyncRequest rather than one request per
     * item.
     */
    internal fun syncQueuedTickets(listener: DBSyncListener<String>) {
        listener.onProgress("Syncing device tickets to server..")
        doAsync {
            try {
                val ticketSyncItemDAO = appDatabase.ticketSyncItemDAO()
                val syncItems = ticketSyncItemDAO.getAll()

                // A null or empty queue skips the upload entirely and goes straight to fetching
                // new tickets.
                if (syncItems != null && syncItems.size > 0) {
                    val data = TicketSyncRequest()
                    data.data = syncItems
                    uiThread {
                        api.syncUsedTickets(data).enqueue(

                                object : Callback<TicketSyncResult> {
                                    override fun onFailure(
                                            call: Call<TicketSyncResult>?,
                                            t: Throwable?
                                    ) {
                                        listener.onProgress("App -> Server ticket sync failed.")
                                        updateNewTickets(listener)
                                    }

                                    override fun onResponse(
                                            call: Call<TicketSyncResult>?,
                                            response: Response<TicketSyncResult>?
                                    ) {
                                        if (response != null && response.body() != null) {
                                            // Deleting rows is database work, so it moves back to
                                            // a background thread. Only the list that was sent is
                                            // deleted, so items queued after the read stay in the
                                            // queue.
                                            doAsync {

                                                if (response.body()!!.success) {
                                                    appDatabase.ticketSyncItemDAO().delete(syncItems)

                                                    uiThread {
                                                        listener.onProgress("App -> Server ticket synced. Result: ${response.body()!!.status}")

                                                        updateNewTickets(
                                                                listener
                                                        )
                                                    }
                                                } else {
                                                    // When the server reports success as false, the
                                                    // queue is left as it is, so the same items are sent
                                                    // again on the next sync.
                                                    uiThread {
                                                        listener.onProgress("App -> Server ticket sync failed.")
                                                        updateNewTickets(
                                                                listener
                                                        )
                                                    }
                                                }
                                            }
                                        } else {
                                            // A missing response or body also leaves the queue
                                            // untouched.
                                            listener.onProgress("App->Server sync failed with error.")
                                            updateNewTickets(listener)
                                        }
                                    }

                                }
                        )

                    }

                } else {
                    uiThread {
                        listener.onProgress("No tickets queued locally, no need to sync.")
                        updateNewTickets(listener)
                    }

                }

            } catch (e: Exception) {
                // An error while reading the queue still falls through to fetching new tickets, so
                // downloads are not blocked by upload problems.
                e.printStackTrace()
                listener.onProgress("Error while syncing App->Server.")
                updateNewTickets(listener)
            }
        }



    }

    /**
     * Only tickets newer than the stored sync time are requested. The closure handles the response
     * and any later steps.
     */
    fun updateNewTickets(listener: DBSyncListener<String>) {
        val syncedTime = Utils.getLastSyncedTime(context)
        api.getNewTicketsAfter(syncedTime).enqueue(SyncHelperUpdateNewTicketsClosure(this, listener))
    }

    fun updateUsedTickets(listener: DBSyncListener<String>) {
        doAsync(task = SyncHelperUpdateUsedTicketsClosure(this, listener))
    }

    /**
     * The scanned QR string is checked against local data on a background thread, and the outcome
     * arrives as a TicketValidationResponse.
     */
    fun verifyTicketLocally(qr: String, listener: DBSyncListener<TicketValidationResponse>) {
        doAsync(task = SyncHelperVerifyTicketLocallyClosure(this, qr, listener))
    }


    /**
     * Adds one item to the queue that syncQueuedTickets uploads later. The listener gets
     * onSuccess(true) or the exception's localized message, on the UI thread in both cases.
     */
    fun addToSyncQueue(item: TicketSyncItem, listener: DBSyncListener<Boolean>) {
        doAsync {

            try {
                appDatabase.ticketSyncItemDAO().insert(item)
                uiThread {
                    listener.onSuccess(true)

                }

            } catch (e: Exception) {
                e.printStackTrace()
                uiThread {
                    listener.onError(e.localizedMessage)
                }
            }
        }
    }

    /**
     * T is the result type of each operation: String for the sync methods, Boolean for queuing and
     * TicketValidationResponse for verification.
     */
    interface DBSyncListener<T> {
        fun onProgress(progress: String)
        fun onError(error: String)
        fun onSuccess(response: T)
    }

}
