/*
 * Reports a failed ticket load: prints the stack trace, then passes the exception's localized
 * message to the closure's listener.
 */
package com.privevex.qrevent.database.helper

internal class SyncHelperTicketsLoadFailedClosure(private val closure: SyncHelperSyncTicketsLocallyClosure, private val e: Exception) : Function1<SyncHelper, Unit> {
    override fun invoke(it: SyncHelper) {
        e.printStackTrace()
        closure.listener.onError(e.localizedMessage)
    }
}
