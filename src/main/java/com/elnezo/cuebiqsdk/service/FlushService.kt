package com.elnezo.cuebiqsdk.service

import android.app.job.JobParameters
import android.app.job.JobService
import com.elnezo.cuebiqsdk.ElnezoSDK
import com.elnezo.cuebiqsdk.current
import com.elnezo.cuebiqsdk.currentContextual
import com.elnezo.cuebiqsdk.usecase.flush.FlushUseCase

/**
 * Service class that trigger the cyclic job
 * to check if there is anything to flush
 */
internal class FlushService : JobService() {

    /**
     * The job id must stay fixed and unique among this app's jobs, since scheduling and cancelling
     * go by this id.
     */
    companion object {
        // id that identifies this job
        private val jobId = 101

        /**
         * get the id needed by the system to schedule the job
         */
        fun getJobId() = jobId
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        // The SDK is initialized before the logger and use case are reached, because the job
        // may start without the app having initialized it. Its start is queued ahead of this
        // operation on the same single thread.
        ElnezoSDK.initialize(this)
        current.executeOperation {
            //logging for debug
            currentContextual.betaTestModeLogger().logInfo("Flush job started")

            //execute the use case
            FlushUseCase.standard.executeScheduledFlush()

            //set job as finished
            jobFinished(params, false)
        }
        // Returning true keeps the job running until jobFinished is called inside the operation.
        // Passing false there means no reschedule.
        return true
    }


    /**
     * Returning false means a job stopped by the system is not retried.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        // We don't want any re-schedule
        return false
    }
}
