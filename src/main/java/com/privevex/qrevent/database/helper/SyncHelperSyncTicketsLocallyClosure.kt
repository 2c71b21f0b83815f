package com.privevex.qrevent.database.helper

import com.privevex.qrevent.Utils
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Handle loading of all the tickets to local db.
* */

internal class SyncHelperSyncTicketsLocallyClosure(val helper: SyncHelper, val listener: SyncHelper.DBSyncListener<String>) : (AnkoAsyncContext<SyncHelper>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<SyncHelper>) {
        val ticketsCount = helper.appDatabase.ticketsDAO().ticketCount

        if (ticketsCount > 0 && !Utils.getIsFirstUse(helper.context)) {
            p1.uiThread(SyncHelperSyncTicketsLocallyClosure1x3(this))
        } else {
            try {
                val tickets = Utils.loadTicketsFromAssets(helper.context)
                helper.appDatabase.ticketsDAO().clearTickets()
                helper.appDatabase.ticketsDAO().insertAll(tickets)
                val newTicketsCount = helper.appDatabase.ticketsDAO().ticketCount
                Utils.flagFirstUsed(helper.context)
                p1.uiThread(SyncHelperSyncTicketsLocallyClosure1x1(this, newTicketsCount))
            } catch (e: Exception) {
                p1.uiThread(SyncHelperSyncTicketsLocallyClosure1x2(this, e))
            }
        }
    }
}
