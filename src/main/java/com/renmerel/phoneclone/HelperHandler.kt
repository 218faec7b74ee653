/*
 * Turns JSON messages, chosen by their "t" field, from a helper of this phone or from an owner it
 * helps into LinkStore writes and notifications. A help offer is checked, tagged with its link and
 * owner, and stored as the single "helpOffer" entry; its notification opens HelpViewerActivity.
 * Alerts and removals go through notify, which opens HelperHomeActivity. Both paths create
 * CHANNEL_ALERTS on first use, so no setup call is needed.
 */
package com.renmerel.phoneclone

import android.content.Context

import org.json.JSONObject

/** Handles messages from helpers and from the owners this phone helps.
 *  Anything that doesn't pass the checks is ignored. */
object HelperHandler {

    const val CHANNEL_ALERTS = "helper-alerts"

    /**
     * Only "helper-hello" changes state: it stores the current epoch milliseconds, as a string,
     * under "helperSeen:" plus the helper's dev. Any other type, including unknown ones, does
     * nothing.
     */
    fun fromHelper(ctx: Context, store: LinkStore, h: LinkStore.Helper, p: JSONObject) {
        when (p.optString("t")) {
            "helper-hello" ->
                store.put("helperSeen:${h.dev}", System.currentTimeMillis().toString())
            "stop" -> { }
        }
    }

    /** Messages from an owner this phone helps; expired or malformed offers
     *  and unknown alert kinds are dropped silently. */
    fun fromOwner(ctx: Context, store: LinkStore, h: LinkStore.Helping, p: JSONObject) {
        when (p.optString("t")) {
            "help-offer" -> {
                // optLong yields 0 when "exp" is missing or not a number, so an offer without an
                // expiry counts as expired.
                if (p.optLong("exp") < System.currentTimeMillis()) return
                // The session ID must be exactly 32 lowercase hex characters and the key exactly
                // 64; uppercase letters or surrounding whitespace fail the match.
                if (!Regex("^[0-9a-f]{32}$").matches(p.optString("sid"))) return
                if (!Regex("^[0-9a-f]{64}$").matches(p.optString("sk"))) return
                if (p.optString("relay") !in MainActivity.ALLOWED_RELAYS) return
                // put modifies p itself, so the stored string is the owner's payload plus "link"
                // and "owner". A newer offer overwrites the earlier one under the same key.
                val offer = p.put("link", h.linkId).put("owner", h.ownerName).toString()
                store.put("helpOffer", offer)
                val nm = ctx.getSystemService(android.app.NotificationManager::class.java)
                if (nm.getNotificationChannel(CHANNEL_ALERTS) == null) {
                    nm.createNotificationChannel(android.app.NotificationChannel(
                        CHANNEL_ALERTS,
                        ctx.getString(R.string.channel_helper_alerts),
                        android.app.NotificationManager.IMPORTANCE_HIGH))
                }
                val pi = android.app.PendingIntent.getActivity(
                    ctx, 8,
                    android.content.Intent(ctx, com.renmerel.phoneclone.screen.HelpViewerActivity::class.java)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
                    android.app.PendingIntent.FLAG_IMMUTABLE)
                // A notify failure, such as a missing notification permission, is swallowed, and
                // the offer stays stored. The fixed ID 799 makes a newer offer replace the earlier
                // notification.
                runCatching {
                    nm.notify(799, android.app.Notification.Builder(ctx, CHANNEL_ALERTS)
                        .setSmallIcon(R.drawable.ic_notify)
                        .setContentTitle(ctx.getString(R.string.help_offer_title, h.ownerName))
                        .setContentText(ctx.getString(R.string.help_offer_body))
                        .setAutoCancel(true).setContentIntent(pi).build())
                }
            }
            "alert" -> {
                // Unknown kinds, and scam alerts with an unrecognised category, return from
                // fromOwner here, so nothing is shown and no alert time is stored. Hours are
                // clamped: a missing value or 0 becomes 1, and 5000 becomes 999.
                val text = when (p.optString("kind")) {
                    "scam" -> {
                        val cat = categoryText(ctx, p.optString("category")) ?: return
                        ctx.getString(R.string.helper_alert_scam, h.ownerName, cat)
                    }
                    "quiet-phone" ->
                        ctx.getString(R.string.helper_alert_quiet, h.ownerName,
                            p.optInt("hours").coerceIn(1, 999).toString())
                    else -> return
                }
                notify(ctx, ctx.getString(R.string.helper_alert_title, h.ownerName), text)
                // This is reached only for alerts that produced a text above.
                store.setHelpingAlert(h.linkId, System.currentTimeMillis())
            }
            "helper-removed" -> {
                store.removeHelping(h.linkId)
                notify(ctx, ctx.getString(R.string.helper_removed_title),
                    ctx.getString(R.string.helper_removed_body, h.ownerName))
            }
            "owner-status" ->
                store.put("helping:${h.linkId}:status", JSONObject()
                    .put("at", System.currentTimeMillis())
                    .put("warningsOn", p.optBoolean("warningsOn")).toString())
        }
    }

    /** Maps a scam category to its text, or null for an unknown category. */
    fun categoryText(ctx: Context, c: String) = when (c) {
        "GIFT_CARD" -> ctx.getString(R.string.scam_gift_card)
        "GRANDCHILD" -> ctx.getString(R.string.scam_grandchild)
        "NEW_CONTACT_MONEY" -> ctx.getString(R.string.scam_new_contact)
        "SECRECY" -> ctx.getString(R.string.scam_secrecy)
        "WIRE_TRANSFER" -> ctx.getString(R.string.scam_wire)
        "CODE_DURING_CALL" -> ctx.getString(R.string.scam_code_call)
        "CRYPTO" -> ctx.getString(R.string.scam_crypto)
        "FAKE_TOLL" -> ctx.getString(R.string.scam_toll)
        "FAKE_DELIVERY" -> ctx.getString(R.string.scam_delivery)
        "PAYMENT_APP" -> ctx.getString(R.string.scam_payment_app)
        else -> null
    }

    /**
     * Posts an alert that opens HelperHomeActivity and shows the full text expanded through
     * BigTextStyle. Only the title passes through PairLogic.clean, with the limit 80.
     */
    fun notify(ctx: Context, title: String, text: String) {
        val nm = ctx.getSystemService(android.app.NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL_ALERTS) == null) {
            nm.createNotificationChannel(android.app.NotificationChannel(
                CHANNEL_ALERTS, ctx.getString(R.string.channel_helper_alerts),
                android.app.NotificationManager.IMPORTANCE_HIGH))
        }
        val open = android.app.PendingIntent.getActivity(
            ctx, 6, android.content.Intent(ctx, HelperHomeActivity::class.java),
            android.app.PendingIntent.FLAG_IMMUTABLE)
        val n = android.app.Notification.Builder(ctx, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(PairLogic.clean(title, 80))
            .setContentText(text)
            .setStyle(android.app.Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(open).build()
        // The ID comes from the clock, so alerts don't replace each other. For example, a time
        // ending in 12345 ms gives 12345 + 700 = 13045, and IDs span 700 to 100699.
        runCatching { nm.notify(((System.currentTimeMillis() % 100000).toInt() + 700), n) }
    }
}
