/*
 * Runs on an Anko background thread and fills the local ticket table from bundled assets when the
 * table is empty or the first-use flag is still set, and otherwise leaves the table alone. Each
 * outcome goes back to the UI thread through its own closure: tickets already present, tickets
 * loaded with the new count, or load failed with the exception.
 */
package com.privevex.qrevent.database.helper

import com.privevex.qrevent.Utils
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Handle loading of all the tickets to local db.
* */

internal class SyncHelperSyncTicketsLocallyClosure(val helper: SyncHelper, val listener: SyncHelper.DBSyncListener<String>) : (AnkoAsyncContext<SyncHelper>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<SyncHelper>) {
        val ticketsCount = helper.appDatabase.ticketsDAO().ticketCount

        // Both conditions must hold to skip the load, so 500 stored tickets with the first-use
        // flag still set are reloaded.
        if (ticketsCount > 0 && !Utils.getIsFirstUse(helper.context)) {
            asyncContext.uiThread(SyncHelperTicketsPresentClosure(this))
        } else {
            try {
                val tickets = Utils.loadTicketsFromAssets(helper.context)
                // Clearing before inserting makes a reload replace rows instead of merging with
                // them.
                helper.appDatabase.ticketsDAO().clearTickets()
                helper.appDatabase.ticketsDAO().insertAll(tickets)
                val newTicketsCount = helper.appDatabase.ticketsDAO().ticketCount
                // The flag is set only after the insert succeeds, so a failed load leaves first
                // use set and the next run retries.
                Utils.flagFirstUsed(helper.context)
                asyncContext.uiThread(SyncHelperTicketsLoadedClosure(this, newTicketsCount))
            } catch (e: Exception) {
                asyncContext.uiThread(SyncHelperTicketsLoadFailedClosure(this, e))
            }
        }
    }
}
