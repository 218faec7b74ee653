/*
 * Robolectric tests that each of MainActivity's five labelled buttons starts its own screen. They
 * also check that both opening MainActivity and sending a BOOT_COMPLETED broadcast to BootReceiver
 * schedule the periodic SafetyJob and an alarm and start LinkService; the boot start carries a
 * true boot extra.
 */
package com.renmerel.phoneclone

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Intent
import android.widget.Button
import com.renmerel.phoneclone.screen.HelpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    /**
     * Holds only if JobScheduler has a periodic job served by SafetyJob and AlarmManager has some
     * alarm pending. Which alarm it is goes unchecked.
     */
    private fun assertBackgroundJobsScheduled() {
        assertTrue(app.getSystemService(JobScheduler::class.java).allPendingJobs
            .any { it.service.className == SafetyJob::class.java.name && it.isPeriodic })
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
    }

    @Test fun eachButtonOpensItsScreenAndBackgroundJobsAreScheduled() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val buttons = views<Button>(a.window.decorView)
        for ((label, screen) in listOf(R.string.helpers_button to HelpersActivity::class.java,
            R.string.warnings_button to WarningsActivity::class.java, R.string.help_me_button to HelpActivity::class.java,
            R.string.ask_button to AskActivity::class.java, R.string.helper_home_title to HelperHomeActivity::class.java)) {
            // single fails unless exactly one button shows the label. nextStartedActivity takes
            // each started intent off the queue, so every click is matched to its own start.
            buttons.single { it.text == text(label) }.performClick()
            assertEquals(screen.name, shadowOf(a).nextStartedActivity.component?.className)
        }
        assertBackgroundJobsScheduled()
        assertEquals(LinkService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test fun afterBootTheChecksAreScheduledAndTheLinkStartsInTheForeground() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertBackgroundJobsScheduled()
        val started = shadowOf(app).nextStartedService
        assertEquals(LinkService::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("boot", false))
    }
}
