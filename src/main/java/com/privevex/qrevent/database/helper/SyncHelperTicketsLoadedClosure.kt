/*
 * Reports the loaded ticket count to the closure's listener, printed as null when the count is
 * unknown, then continues with syncQueuedTickets.
 */
package com.privevex.qrevent.database.helper

internal class SyncHelperTicketsLoadedClosure(private val closure: SyncHelperSyncTicketsLocallyClosure, private val count: Int?) : Function1<SyncHelper, Unit> {
    override fun invoke(it: SyncHelper) {
        closure.listener.onProgress("Database loaded from local file. Total tickets in db: $count. Updating App -> Server tickets if any.")
        closure.helper.syncQueuedTickets(closure.listener)
    }

}
