/*
 * A JobService that runs HelperSync on its own thread. The companion schedules it as a persisted
 * periodic job that needs any network, and cancel removes it.
 */
package com.renmerel.phoneclone

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/** One periodic job for all helped owners: syncs helper state every 15 minutes
 *  while a network is available. */
class HelperJob : JobService() {
    /**
     * Returning true tells the scheduler that work continues on the thread. jobFinished with false
     * reports completion without a retry, and the periodic schedule still recurs.
     */
    override fun onStartJob(p: JobParameters): Boolean {
        Thread {
            runCatching { HelperSync.run(this) }
            jobFinished(p, false)
        }.start()
        return true
    }

    override fun onStopJob(p: JobParameters) = true

    companion object {
        private const val ID = 4203

        fun schedule(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java)
            // An already pending job is left alone, so repeated calls don't restart its period.
            if (js.getPendingJob(ID) != null) return
            js.schedule(JobInfo.Builder(ID, ComponentName(ctx, HelperJob::class.java))
                .setPeriodic(15 * 60 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true).build())
        }

        fun cancel(ctx: Context) = ctx.getSystemService(JobScheduler::class.java).cancel(ID)
    }
}
