/*
 * Steps through Reminders' daily alarm by sending its pending intent, idling the main looper and
 * reading the posted titles. A computer added just now gives no reminder, and the same computer
 * backdated eight days gives the week reminder. With reminderAt 29 days back nothing new is shown;
 * at 31 days back the only title is the month reminder.
 */
package com.renmerel.phoneclone

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RemindersTest : AppTest() {
    @Test fun remindsAfterTheFirstWeekThenEveryThirtyDays() {
        addComputer(Peer("Desk"))
        Reminders.schedule(app)
        val day = 86_400_000L
        /** Fires the daily alarm; the titles shown so far. */
        fun fire(): List<String?> {
            shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .map { it.extras.getString("android.title") }
        }
        assertEquals(emptyList<String>(), fire())
        // The added time is backdated in SQL; eight days is past the first week.
        store.writableDatabase.execSQL("UPDATE computers SET added = ?", arrayOf(System.currentTimeMillis() - 8 * day))
        assertEquals(listOf(text(R.string.reminder_week_title)), fire())
        store.put("reminderAt", (System.currentTimeMillis() - 29 * day).toString())
        assertEquals(listOf(text(R.string.reminder_week_title)), fire())
        store.put("reminderAt", (System.currentTimeMillis() - 31 * day).toString())
        assertEquals(listOf(text(R.string.reminder_month_title)), fire())
    }
}
