/*
 * Builds a TicketSyncJob when asked for TicketSyncJob.TAG and returns null for any other tag.
 */
package com.privevex.qrevent.database.helper

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class TicketSyncJobCreator : JobCreator {
    override fun create(tag: String): Job? {
        if(tag.equals(TicketSyncJob.TAG)){
            return TicketSyncJob()
        }else{
            return null
        }
    }
}
