package com.renmerel.phoneclone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Scans new inbound SMS and parked verification codes against local rules,
 * warns the helpers and keeps a local warnings list.
 */
object ScamCheck {
    const val CHANNEL = "warnings"

    /**
     * A missing key counts as on; only the exact value "0" turns scanning off.
     */
    fun on(store: LinkStore) = store.get("warnings:on") != "0"

    /** Scan SMS inserted since the last run, then re-check parked codes against the call log. */
    fun scan(ctx: Context, store: LinkStore) {
        if (!on(store)) return
        val cr = ctx.contentResolver
        var cursor = store.get("scamCursor:sms")?.toLongOrNull()
            ?: run {
                // First run: start from "now" — legacy messages never alert.
                val maxId = cr.query(Uri.parse("content://sms"), arrayOf("max(_id)"), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
                // The first run only sets the cursor and returns, so parked codes are not checked
                // on that run.
                store.put("scamCursor:sms", maxId.toString())
                return
            }
        cr.query(
            Uri.parse("content://sms"),
            arrayOf("_id", "address", "body", "date", "type"),
            "_id > ?", arrayOf(cursor.toString()), "_id ASC"
        )?.use { c ->
            var n = 0
            // At most 200 rows are handled per run. The row moved to when the limit is hit is not
            // handled and the cursor stays before it, so the next run starts there.
            while (c.moveToNext() && n++ < 200) {
                // The cursor moves past every row read, including ones skipped below, so sent or
                // draft messages are never read again.
                cursor = c.getLong(0)
                if (c.getInt(4) != Telephony.Sms.MESSAGE_TYPE_INBOX) continue
                val number = c.getString(1); val body = c.getString(2) ?: continue
                val known = CommandHandler.isContact(ctx, number)
                if (Codes.isCodeMessage(number, body)) {
                    // A code from an unknown sender may belong to a call that
                    // is not logged yet — park it for a later call check.
                    if (!known) parkCode(store, c.getLong(3))
                    // A code message is never run through the text rules, and a code from a
                    // contact is not parked either.
                    continue
                }
                // Days since the first message from this sender.
                val firstSeen = cr.query(
                    Uri.parse("content://sms"), arrayOf("min(date)"),
                    "address = ?", arrayOf(number ?: ""), null
                )?.use { if (it.moveToFirst()) it.getLong(0) else c.getLong(3) }
                    ?: c.getLong(3)
                // Whole days, truncated: a first message 3.5 days ago gives 3. A sender's first
                // message today gives 0.
                val span = ((System.currentTimeMillis() - firstSeen) / 86_400_000L).toInt()
                ScamRules.check(ScamRules.Text(number, body, known, span))?.let {
                    warn(ctx, store, it)
                }
            }
        }
        store.put("scamCursor:sms", cursor.toString())
        checkParkedCodes(ctx, store)
    }

    private fun parkCode(store: LinkStore, at: Long) {
        // Unreadable stored JSON starts a fresh list, dropping earlier parked codes.
        val arr = runCatching { JSONArray(store.get("parkedCodes") ?: "[]") }
            .getOrDefault(JSONArray())
        arr.put(at)
        store.put("parkedCodes", arr.toString())
    }

    /** A parked code that arrived during a call raises a code-during-call warning. */
    private fun checkParkedCodes(ctx: Context, store: LinkStore) {
        val arr = runCatching { JSONArray(store.get("parkedCodes") ?: "[]") }
            .getOrDefault(JSONArray())
        if (arr.length() == 0) return
        val keep = JSONArray()
        for (i in 0 until arr.length()) {
            val codeAt = arr.getLong(i)
            var warned = false
            // Any call that was live when the code arrived; end time ≥ code
            // time also catches a call that ended a few seconds later.
            runCatching {
                ctx.contentResolver.query(
                    Uri.parse("content://call_log/calls"),
                    arrayOf("number", "date", "duration"),
                    "date <= ? AND date >= ?",
                    arrayOf(codeAt.toString(), (codeAt - 3 * 3_600_000L).toString()),
                    "date DESC"
                )?.use { c ->
                    while (c.moveToNext() && !warned) {
                        val start = c.getLong(1)
                        val end = start + c.getLong(2) * 1000L
                        // The query finds calls that started up to three hours before the code. A
                        // call that had already ended when the code arrived cannot match.
                        if (end < codeAt) continue
                        val known = CommandHandler.isContact(ctx, c.getString(0))
                        if (ScamRules.codeDuringCall(codeAt, start, end, known)) {
                            warn(ctx, store, ScamRules.Category.CODE_DURING_CALL)
                            warned = true
                        }
                    }
                }
            }
            // keep code-without-call records for two hours, then drop them
            if (!warned && System.currentTimeMillis() - codeAt < 7_200_000L)
                keep.put(codeAt)
        }
        store.put("parkedCodes", keep.toString())
    }

    /** Shows a local notification, queues the alert for opted-in helpers and
     *  computers, sends a delivery confirmation to every computer and records
     *  the warning in the local list. */
    fun warn(ctx: Context, store: LinkStore, cat: ScamRules.Category) {
        val now = System.currentTimeMillis()
        // With no text for the category, nothing is shown, queued or recorded.
        val name = HelperHandler.categoryText(ctx, cat.name) ?: return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, ctx.getString(R.string.channel_warnings),
                    NotificationManager.IMPORTANCE_HIGH))
        val body = ctx.getString(R.string.warn_body, name)
        runCatching {
            // Each warning gets its own id, so it doesn't replace an earlier one. Ids run from 900
            // to 100899 and repeat every 100,000 ms.
            nm.notify(900 + (now % 100000).toInt(), Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(ctx.getString(R.string.warn_title))
                .setContentText(body).setStyle(Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, 9,
                    Intent(ctx, WarningsActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE))
                .build())
        }

        val id = LinkCrypto.hex(ByteArray(8).also { SecureRandom().nextBytes(it) })
        val alert = JSONObject().put("t", "alert").put("id", id).put("kind", "scam")
            .put("category", cat.name).put("at", now)
        val told = mutableListOf<String>()
        for (h in store.helpers())
            // Helpers get scam alerts unless their settings set "scam" to false.
            if (h.alerts.optBoolean("scam", true)) {
                store.enqueue(h.dev, listOf(LinkStore.Item.json(alert.toString())))
                told.add(h.name)
            }
        for (pc in store.computers())
            if (!pc.paused && store.get("tellPc:${pc.dev}") == "1") {
                store.enqueue(pc.dev, listOf(LinkStore.Item.json(alert.toString())))
                told.add(pc.name)
            }
        // delivery confirmation back to every computer
        val confirm = JSONObject().put("t", "event").put("kind", "alert-delivered")
            .put("alert", "scam").put("category", cat.name)
            .put("to", JSONArray(told)).put("at", now)
        // This goes to every computer, including paused and not-opted-in ones. "to" may be an
        // empty list.
        store.computers().forEach {
            store.enqueue(it.dev, listOf(LinkStore.Item.json(confirm.toString())))
        }

        val arr = runCatching { JSONArray(store.get("warnings:list") ?: "[]") }
            .getOrDefault(JSONArray())
        val fresh = JSONArray().put(JSONObject().put("at", now).put("category", cat.name)
            .put("told", JSONArray(told)))
        // The list stays newest-first: the new entry plus at most 49 older ones, and entries 30
        // days old or more are dropped.
        for (i in 0 until minOf(arr.length(), 49)) {
            val o = arr.getJSONObject(i)
            if (now - o.optLong("at") < 30L * 86_400_000L) fresh.put(o)
        }
        store.put("warnings:list", fresh.toString())
    }
}
