package com.renmerel.phoneclone

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject

/**
 * Sends a text on a linked computer's command, as an SMS from the phone's own
 * number. The phone applies its own guards:
 *
 *   - a per-computer switch (`sendingOn`), set on the phone;
 *   - strict input — a bare number, text of at most 1600 characters;
 *   - the code gate, before anything goes out: if the text holds a sign-in code
 *     that arrived in the last 30 minutes, or one named by the computer, refuse;
 *   - hard rate ceilings, which the request can only ever *lower*;
 *   - a duplicate window; a repeat is let through only when asked for and the
 *     earlier send came from the same computer;
 *   - one send at a time.
 */
object SendHandler {

    // The phone never trusts the desktop's own ceilings over these.
    const val CEIL_HOUR = 30
    const val CEIL_DAY = 200
    const val CEIL_RECIPIENT_HOUR = 10
    private const val CODE_WINDOW_MS = 30 * 60_000L

    private fun sha(s: String): String =
        LinkCrypto.hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)))

    /** A recipient reduced to comparable digits: `+1 (206) 555-0100` and
     *  `12065550100` must be the same number to the duplicate check. */
    fun digits(to: String): String {
        val d = to.filter { it.isDigit() }
        // Only an 11-digit number starting with 1 loses its leading 1. For example, 12065550100
        // becomes 2065550100, while 442071234567 stays as it is.
        return if (d.length == 11 && d.startsWith("1")) d.substring(1) else d
    }

    private fun result(
        id: String, payload: JSONObject, state: String, code: String?, detail: String,
        messageId: Long? = null,
    ): List<LinkStore.Item> = listOf(LinkStore.Item.json(JSONObject()
        .put("t", "send-result").put("id", id)
        .put("draftId", payload.optString("draftId"))
        .put("attemptId", payload.optString("attemptId"))
        .put("state", state).put("code", code ?: JSONObject.NULL).put("detail", detail)
        .put("messageId", messageId ?: JSONObject.NULL)
        .put("channel", "sms")
        .put("at", System.currentTimeMillis()).toString()))

    /**
     * Codes from sign-in messages that arrived in the last 30 minutes. Throws
     * when the SMS inbox cannot be read, so the caller can block.
     */
    fun recentCodesOrThrow(ctx: Context): List<String> {
        val cutoff = System.currentTimeMillis() - CODE_WINDOW_MS
        // A set, so a code seen in several messages is listed once.
        val codes = mutableSetOf<String>()
        ctx.contentResolver.query(
            Uri.parse("content://sms/inbox"), arrayOf("address", "body"),
            "date >= ?", arrayOf(cutoff.toString()), null,
        )?.use { c ->
            while (c.moveToNext()) {
                val address = c.getString(0)
                val body = c.getString(1) ?: continue
                // A sender who is not in the contacts is judged as a stranger.
                if (Codes.isCodeMessage(address, body, !CommandHandler.isContact(ctx, address))) {
                    codes += Codes.tokens(body)
                }
            }
        } ?: throw IllegalStateException("no inbox")

        try {
            // The MMS provider stores dates in seconds.
            val since = cutoff / 1000
            val ids = buildList {
                ctx.contentResolver.query(
                    Uri.parse("content://mms"), arrayOf("_id"), "date >= ? AND msg_box = 1",
                    arrayOf(since.toString()), null,
                )?.use { c -> while (c.moveToNext()) add(c.getLong(0)) }
            }
            // At most 50 MMS are read part by part, which bounds the number of queries.
            ids.take(50).forEach { mid ->
                ctx.contentResolver.query(
                    Uri.parse("content://mms/part"), arrayOf("text"),
                    "mid = ? AND ct = 'text/plain'", arrayOf(mid.toString()), null,
                )?.use { c ->
                    while (c.moveToNext()) {
                        val body = c.getString(0) ?: continue
                        // MMS carries no sender here, so it is judged as from a stranger.
                        if (Codes.isCodeMessage(null, body, true)) codes += Codes.tokens(body)
                    }
                }
            }
        } catch (_: Throwable) {
            // An MMS read failure is ignored; SMS has already been checked.
        }
        return codes.toList()
    }

    /** Bodies recently sent to this number, for the split-delivery pieces gate. */
    private fun recentSentTo(ctx: Context, to: String): List<String> = try {
        val cutoff = System.currentTimeMillis() - CODE_WINDOW_MS
        val want = digits(to)
        val out = mutableListOf<String>()
        ctx.contentResolver.query(
            Uri.parse("content://sms/sent"), arrayOf("address", "body"),
            "date >= ?", arrayOf(cutoff.toString()), "date DESC",
        )?.use { c ->
            while (c.moveToNext() && out.size < 10) {
                if (digits(c.getString(0) ?: "") == want) out += c.getString(1) ?: continue
            }
        }
        out
    } catch (_: Throwable) { emptyList() }

    fun handle(
        ctx: Context, store: LinkStore, c: LinkStore.Computer, id: String, p: JSONObject,
    ): List<LinkStore.Item> {
        // If this is a read-only copy, nothing is sent.
        if (store.state == "readonly" || c.readOnly) {
            return result(
                id, p, "blocked", "E_READ_ONLY",
                "this phone is a read-only copy: nothing can be sent",
            )
        }
        // The switch lives on the phone.
        if (!c.sendingOn) {
            return result(
                id, p, "blocked", "E_READ_ONLY",
                "sending from this computer is turned off on the phone",
            )
        }

        // Input is trusted only once it has the shape of a number and the text
        // is at most 1600 characters; Android computes the segments.
        val to = p.optString("to")
        val text = p.optString("text")
        // optString gives "" for a missing key, so a missing number or text fails here. The number
        // may hold only digits after an optional plus sign.
        if (!Regex("^\\+?[0-9]{3,20}$").matches(to) || text.isEmpty() || text.length > 1600)
            return result(id, p, "blocked", "E_BAD_INPUT", "the number or the text is not one the phone can send")

        // Only hashes reach the store. Reducing the number to digits first makes formatting
        // variants hash alike.
        val recipientHash = sha(digits(to))
        val textHash = sha(text)

        // Refuse a text that holds a sign-in code that arrived recently.
        // An evidence-read failure is equally a block: "checked and found
        // nothing" and "could not check" must never have the same meaning.
        val recentCodes = try {
            recentCodesOrThrow(ctx)
        } catch (_: Throwable) {
            return result(
                id, p, "blocked", "E_CODE_BLOCKED",
                "the phone could not check for sign-in codes, so nothing was sent",
            )
        }
        // Codes named by the computer are checked as well.
        val extraCodes = p.optJSONArray("extraCodes")?.let { a ->
            (0 until a.length()).map { a.getString(it) }
        } ?: emptyList()
        val allRecentCodes = recentCodes + extraCodes
        // With no codes to look for, the sent-box read and both checks are skipped.
        if (allRecentCodes.isNotEmpty()) {
            // The code may also be split across recent texts to the same number.
            if (Codes.textHasCode(text, allRecentCodes) ||
                Codes.codeInPieces((recentSentTo(ctx, to) + text).joinToString("\n"), allRecentCodes))
                return result(
                    id, p, "blocked", "E_CODE_BLOCKED",
                    "the text holds a sign-in code that arrived in the last 30 minutes",
                )
        }

        // One send at a time: rate-counting and the sent-log row are only
        // consistent while sends serialize.
        if (!lock.tryLock(30, TimeUnit.SECONDS))
            return result(id, p, "blocked", "E_BUSY", "another text is being sent; try again in a minute")
        try {
            // Ceilings come from the request or the computer, clamped: they can
            // lower a limit, never raise one.
            val limits = p.optJSONObject("limits") ?: c.limits
            // Request limits, when present, replace the computer's as a whole. A missing key falls
            // back to the hard ceiling.
            val hourCeil = minOf(CEIL_HOUR, limits.optInt("rateHour", CEIL_HOUR))
            val dayCeil = minOf(CEIL_DAY, limits.optInt("rateDay", CEIL_DAY))
            val recipientCeil = minOf(CEIL_RECIPIENT_HOUR, limits.optInt("perRecipientHour", CEIL_RECIPIENT_HOUR))
            val now = System.currentTimeMillis()
            // The check uses >=, so with a ceiling of 30 and 30 sends already in the hour, the
            // next one is refused.
            if (store.sendsSince(now - 60 * 60_000L) >= hourCeil ||
                store.sendsSince(now - 24 * 60 * 60_000L) >= dayCeil ||
                store.sendsSince(now - 60 * 60_000L, recipientHash) >= recipientCeil)
                return result(id, p, "blocked", "E_RATE_LIMIT", "too many texts sent from computers in the last hour or day")

            // Identical text to the same number inside the window is refused,
            // unless a repeat is asked for and the earlier send came from this computer.
            val dup = store.recentSame(now - 10 * 60_000L, recipientHash, textHash)
            // A repeat is allowed only when both are true: it was asked for and the earlier send's
            // device is this computer.
            if (dup != null && (!p.optBoolean("repeat") || dup != c.dev))
                return result(id, p, "blocked", "E_DUPLICATE_SEND", "the same text went to the same number in the last 10 minutes")

            // Logged as sending before the send goes out.
            val attemptId = p.optString("attemptId")
            // The attempt is on record as "sending" before the verdict, even if the send never
            // returns.
            val rowId = store.logSend(c.dev, recipientHash, textHash, "sending", attemptId)
            val (ok, why) = sendSms(ctx, to, text)
            // Best effort to find the sent row in the Messages store.
            val messageId = if (ok) findSent(ctx, to, text, now) else null
            store.setSendState(rowId, if (ok) "sent" else "failed")
            notice(ctx, c.name, to, ok)
            return if (ok) result(id, p, "sent", null, "sent as a text message", messageId)
            else result(id, p, "failed", "E_SEND_FAILED", why)
        } finally {
            lock.unlock()
        }
    }

    private val lock = ReentrantLock()

    /** Send, and wait up to a minute for the network's own verdict on every
     *  part (the sent broadcast). */
    private fun sendSms(ctx: Context, to: String, text: String): Pair<Boolean, String> {
        val sms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ctx.getSystemService(SmsManager::class.java)
        } else @Suppress("DEPRECATION") SmsManager.getDefault()
        val parts = sms.divideMessage(text)
        // A fresh action per send keeps a late sent broadcast from an earlier send from counting
        // down this send's latch.
        val action = "com.renmerel.phoneclone.SENT.${System.nanoTime()}"
        // One count per part, so the await below succeeds only after every part has had its
        // verdict.
        val latch = CountDownLatch(parts.size)
        var failed: String? = null
        val rx = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                val code = resultCode
                // Any part that is not RESULT_OK fails the whole send. If several fail, the last
                // code seen is kept.
                if (code != Activity.RESULT_OK) failed = "the phone's network refused it (code $code)"
                latch.countDown()
            }
        }
        // Not exported, so other apps cannot broadcast this action to release the latch or supply
        // a verdict.
        ctx.registerReceiver(rx, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        return try {
            val flags = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            // Each part gets its own request code. Intents that differ only in extras would
            // otherwise share one PendingIntent, and fewer broadcasts than parts would arrive.
            val pending = parts.indices.map { i ->
                PendingIntent.getBroadcast(ctx, i, Intent(action).setPackage(ctx.packageName), flags)
            }
            // Delivery intents are null, so the wait covers only the network accepting each part,
            // not delivery to the recipient.
            sms.sendMultipartTextMessage(to, null, parts, ArrayList(pending), null)
            if (!latch.await(60, TimeUnit.SECONDS))
                false to "no answer from the phone's network within a minute"
            else (failed == null) to (failed ?: "")
        } catch (_: SecurityException) {
            false to "the app is not allowed to send texts"
        } catch (_: Exception) {
            false to "the phone could not send it"
        } finally {
            // Unregistering in finally removes the receiver on every path, timeouts included. A
            // failure here does not change the send's result.
            runCatching { ctx.unregisterReceiver(rx) }
        }
    }

    /** The id of the row the send just created in the sent box, if it is there. */
    private fun findSent(ctx: Context, to: String, text: String, since: Long): Long? = try {
        val want = digits(to)
        var found: Long? = null
        // The search starts 5 seconds before the send began.
        ctx.contentResolver.query(
            Uri.parse("content://sms/sent"), arrayOf("_id", "address", "body"),
            "date >= ?", arrayOf((since - 5_000).toString()), "_id DESC",
        )?.use { c ->
            while (c.moveToNext() && found == null)
                if (digits(c.getString(1) ?: "") == want && c.getString(2) == text) found = c.getLong(0)
        }
        found
    } catch (_: Throwable) { null }

    private fun notice(ctx: Context, pcName: String, to: String, ok: Boolean) {
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        // The channel is created only if it does not exist yet.
        if (mgr.getNotificationChannel("actions") == null)
            mgr.createNotificationChannel(
                NotificationChannel("actions", ctx.getString(R.string.channel_actions),
                    NotificationManager.IMPORTANCE_DEFAULT))
        val n = Notification.Builder(ctx, "actions")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(ctx.getString(
                if (ok) R.string.notice_sent_title else R.string.notice_send_failed_title))
            .setContentText(ctx.getString(R.string.notice_sent_body, pcName, to))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(ctx, 2,
                Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE))
            .build()
        // Ids range from 100 to 100099, so a new notice rarely replaces an earlier one. A failed
        // notify does not change the send's result.
        runCatching { mgr.notify((System.currentTimeMillis() % 100000).toInt() + 100, n) }
    }
}
