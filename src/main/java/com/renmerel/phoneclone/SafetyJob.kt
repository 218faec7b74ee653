package com.renmerel.phoneclone

import android.app.KeyguardManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PowerManager

/** The periodic safety round: notes phone use, runs the scam and quiet-phone checks and
 *  delivers what they queued. */
class SafetyJob : JobService() {
    override fun onStartJob(p: JobParameters): Boolean {
        Thread {
            val store = LinkStore.get(this)
            // In use: the screen is on and not locked.
            if (getSystemService(PowerManager::class.java).isInteractive &&
                !getSystemService(KeyguardManager::class.java).isKeyguardLocked)
                store.put("lastUnlock", System.currentTimeMillis().toString())
            runCatching { ScamCheck.scan(this, store) }
            runCatching { QuietCheck.run(this, store) }
            runCatching { LinkService.start(this, boot = true) }
            jobFinished(p, false)
        }.start()
        return true
    }

    override fun onStopJob(p: JobParameters) = true

    companion object {
        private const val ID = 4204

        fun schedule(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java)
            // A pending job is left alone, so repeated calls don't restart its period.
            if (js.getPendingJob(ID) != null) return
            js.schedule(JobInfo.Builder(ID, ComponentName(ctx, SafetyJob::class.java))
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true).build())
        }
    }
}
