/*
 * Initializes Firebase and Stetho when the app process starts, then registers the ticket sync job
 * creator with the job manager.
 */
package com.privevex.qrevent

import android.app.Application
import com.evernote.android.job.JobManager
import com.facebook.stetho.Stetho
import com.google.firebase.FirebaseApp
import com.privevex.qrevent.database.helper.TicketSyncJobCreator

class QRCReaderApp: Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)

        Stetho.initializeWithDefaults(this)
        // JobManager.create must run before jobs are scheduled, and registering the creator here
        // lets the library build ticket sync jobs.
        JobManager.create(this).addJobCreator(TicketSyncJobCreator())
    }
}
