/*
 * Restores background work after a boot or an app update: schedules SafetyJob and Reminders, then
 * starts LinkService in boot mode. Each step sits in its own runCatching, so a failure cannot stop
 * the next one; only the service start logs its failure.
 */
package com.renmerel.phoneclone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            // LOCKED_BOOT_COMPLETED arrives in Direct Boot, before the first
            // unlock, so the service can start early.
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Logs only the last segment of the action name.
                Log.i("PhoneClone", "boot: ${intent.action?.substringAfterLast('.')}")
                runCatching { SafetyJob.schedule(ctx) }
                runCatching { Reminders.schedule(ctx) }
                runCatching { LinkService.start(ctx, boot = true) }
                    .onFailure { Log.w("PhoneClone", "boot start failed: ${it.javaClass.simpleName}") }
            }
        }
    }
}
