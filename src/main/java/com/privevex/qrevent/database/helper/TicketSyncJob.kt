/*
 * Runs one background ticket sync as an Android-Job task. onRunJob starts
 * SyncHelper.syncTicketsLocally and blocks its worker thread on a one-count latch until the
 * listener reports success or error, then returns the matching job result. schedulePeriodic
 * registers the recurring request under TAG, and TicketSyncJobCreator uses that same tag to build
 * this job.
 */
package com.privevex.qrevent.database.helper

import android.util.Log
import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class TicketSyncJob : Job() {

    override fun onRunJob(params: Params): Result {
        val helper = SyncHelper(context)
        // The sync reports back through callbacks, so the latch holds onRunJob until exactly one
        // of onSuccess or onError counts it down.
        val latch = CountDownLatch(1)

        // Stays SUCCESS if the wait is interrupted before either callback runs.
        var finalResult =Result.SUCCESS
        Log.d(TAG,"Running job now.....")
        helper.syncTicketsLocally(object:SyncHelper.DBSyncListener<String>{
            override fun onSuccess(response: String) {
                Log.d(TAG,response)
                finalResult = Result.SUCCESS
                latch.countDown()
            }

            override fun onProgress(progress: String) {
                Log.d(TAG,progress)
            }

            override fun onError(error: String) {
                Log.d(TAG,error)
                finalResult = Result.FAILURE
                latch.countDown()
            }

        })
        try {
            // Waits with no timeout, so the job lasts as long as the sync takes to call back.
            latch.await()
        }catch (e: InterruptedException){

        }

        return finalResult
    }

    companion object {
        val TAG = "ticket_sync_job_tag"

        fun schedulePeriodic(){
            Log.d(TAG,"Scheduling job now.....")
            // Runs every 15 minutes with a 5-minute flex window, only when the battery is not low
            // and some network is present; setUpdateCurrent(true) replaces any request already
            // scheduled under this tag instead of adding a second one.
            JobRequest.Builder(TAG)
                    .setPeriodic(TimeUnit.MINUTES.toMillis(15),TimeUnit.MINUTES.toMillis(5)).setUpdateCurrent(true)
                    .setRequiresBatteryNotLow(true)
                    .setRequiredNetworkType(JobRequest.NetworkType.ANY)
                    .build()
                    .schedule()
        }
    }
}
