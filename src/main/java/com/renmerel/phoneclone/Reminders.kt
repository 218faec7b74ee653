package com.renmerel.phoneclone

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** A daily check that reminds the owner which computers can see the phone: once after the
 *  first week, then every 30 days. */
class Reminders : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val store = LinkStore.get(ctx)
        val pcs = store.computers()
        if (!store.linked || pcs.isEmpty()) return
        val now = System.currentTimeMillis()
        val last = store.get("reminderAt")?.toLongOrNull()
        val (title, body) = when {
            last == null && now - pcs.minOf { it.added } >= 7 * DAY ->
                R.string.reminder_week_title to R.string.reminder_week_body
            last != null && now - last >= 30 * DAY ->
                R.string.reminder_month_title to R.string.reminder_month_body
            else -> return
        }
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(NotificationChannel(CHANNEL, ctx.getString(R.string.channel_reminders),
                NotificationManager.IMPORTANCE_DEFAULT))
        val text = ctx.getString(body, pcs.joinToString(", ") { it.name })
        runCatching {
            nm.notify(NOTE_ID, Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(ctx.getString(title))
                .setContentText(text).setStyle(Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, 3,
                    Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
                .build())
        }
        store.put("reminderAt", now.toString())
    }

    companion object {
        private const val CHANNEL = "reminders"
        private const val NOTE_ID = 4205
        private const val DAY = 86_400_000L

        fun schedule(ctx: Context) {
            val pi = PendingIntent.getBroadcast(ctx, 0, Intent(ctx, Reminders::class.java),
                PendingIntent.FLAG_IMMUTABLE)
            ctx.getSystemService(AlarmManager::class.java).setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pi)
        }
    }
}
