/*
 * Runnable that calls MainActivity.triggerSync; OnlineConnectable posts it after a delay once the
 * device is online.
 */
package com.privevex.qrevent.ui

internal class TriggerSyncRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        activity.triggerSync()
    }
}
