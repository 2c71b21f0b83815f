/*
 * Used when tickets are already stored: reports that to the listener, then continues with
 * syncQueuedTickets, as the loaded case does.
 */
package com.privevex.qrevent.database.helper

internal class SyncHelperTicketsPresentClosure(private val closure: SyncHelperSyncTicketsLocallyClosure) : Function1<SyncHelper, Unit> {
    override fun invoke(it: SyncHelper) {
        closure.listener.onProgress("Database already present in local... Updating App -> Server tickets if any.")
        closure.helper.syncQueuedTickets(closure.listener)
    }

}
