package com.renmerel.phoneclone

import android.content.Context
import android.net.Uri
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

object QuietCheck {
    /** Allowed quiet threshold in hours, validating untrusted persistent data. */
    fun hours(store: LinkStore): Int {
        val v = store.get("quietHelpersHours")?.toIntOrNull()
        // Anything but 24, 36 or 48, including unparseable text, means off.
        return if (v != null && v in setOf(24, 36, 48)) v else 0
    }

    /** Tells helpers when the phone has been quiet too long; does nothing unless enabled. */
    fun run(ctx: Context, store: LinkStore) {
        val hours = hours(store)
        if (hours == 0) return
        // Nothing to do unless some helper wants quiet-phone alerts.
        if (store.helpers().none { it.alerts.optBoolean("quiet", true) }) return

        val now = System.currentTimeMillis()
        // Checked at most hourly.
        if (now - (store.get("quietLastCheck")?.toLongOrNull() ?: 0L) < 3_600_000L) return
        // Stamped before the providers are read, so a run that stops early still waits an hour.
        store.put("quietLastCheck", now.toString())

        val cr = ctx.contentResolver
        // Latest known activity: last unlock, newest SMS or newest call.
        var activity = store.get("lastUnlock")?.toLongOrNull() ?: 0L
        // A provider that is unavailable or denied is skipped.
        runCatching {
            cr.query(Uri.parse("content://sms"), arrayOf("max(date)"), null, null, null)?.use {
                if (it.moveToFirst()) activity = maxOf(activity, it.getLong(0))
            }
        }
        runCatching {
            cr.query(Uri.parse("content://call_log/calls"), arrayOf("max(date)"), null, null, null)?.use {
                if (it.moveToFirst()) activity = maxOf(activity, it.getLong(0))
            }
        }
        // No known activity at all never raises an alert. 48 hours is 172,800,000 ms, which still
        // fits an Int.
        if (activity == 0L || now - activity < hours * 3_600_000L) {
            store.remove("quietTold")   // used since; a future gap says again
            return
        }
        val told = store.get("quietTold")?.toLongOrNull() ?: 0L
        // While the quiet spell lasts, helpers are told at most once a day.
        if (now - told < 24 * 3_600_000L) return   // already said
        store.put("quietTold", now.toString())

        // One random id is shared by every copy, so all helpers and the delivery event name the
        // same alert.
        val alert = JSONObject()
            .put("t", "alert")
            .put("id", ByteArray(8).also { SecureRandom().nextBytes(it) }.let { LinkCrypto.hex(it) })
            .put("kind", "quiet-phone")
            .put("hours", hours)
            .put("at", now)
        val helpersTold = mutableListOf<String>()
        store.helpers().forEach { h ->
            if (h.alerts.optBoolean("quiet", true)) {
                store.enqueue(h.dev, listOf(LinkStore.Item.json(alert.toString())))
                helpersTold.add(h.name)
            }
        }
        // Computers get a delivery event naming the helpers that were told.
        val confirm = JSONObject().put("t", "event").put("kind", "alert-delivered")
            .put("alert", "quiet-phone").put("to", JSONArray(helpersTold)).put("at", now)
        store.computers().forEach { store.enqueue(it.dev, listOf(LinkStore.Item.json(confirm.toString()))) }
    }
}
