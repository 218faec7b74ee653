/*
 * Lists the helper's links on a screen built in code. onResume renders from LinkStore at once,
 * then runs HelperSync on a worker thread and renders again on the main thread. Each render
 * rebuilds the whole view tree and replaces the content, so repeated calls never stack views.
 * Stopping a link deletes it on the relay, removes it locally and cancels HelperJob once no links
 * remain.
 */
package com.renmerel.phoneclone

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.util.Date

import org.json.JSONObject

/** The helper's home page: who they're helping, since when, and when the
 *  last alert went out. */
class HelperHomeActivity : Activity() {

    /**
     * Posts work back to the UI thread from the worker threads below.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onResume() {
        super.onResume()
        render()
        // HelperSync does network work, so it stays off the main thread. Its failures are ignored,
        // and the screen re-renders either way.
        Thread {
            runCatching { HelperSync.run(this) }
            main.post { render() }
        }.start()
    }

    /**
     * Converts dp to pixels, truncating: at density 2.75, 6 dp gives 16.5, which becomes 16 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun text(s: String, size: Float, bold: Boolean = false) =
        TextView(this).apply {
            text = s; textSize = size; setPadding(0, dp(6), 0, dp(6))
            gravity = Gravity.START
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

    private fun render() {
        val store = LinkStore.get(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(32), dp(24), dp(24))
        }
        root.addView(text(getString(R.string.helper_home_title), 22f, true))
        val fmt = java.text.DateFormat.getDateTimeInstance(
            java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
        val links = store.helping()
        if (links.isEmpty()) root.addView(text(getString(R.string.helper_home_none), 16f))
        for (l in links) {
            root.addView(text(l.ownerName, 18f, bold = true))
            root.addView(text(getString(R.string.helper_home_since, fmt.format(Date(l.added))), 14f))
            if (l.lastAlert > 0) root.addView(text(
                getString(R.string.helper_home_last_alert, fmt.format(Date(l.lastAlert))), 14f))
            // Flag the owner as unreachable when their phone hasn't been seen
            // for more than three hours.
            val seen = store.get("helping:${l.linkId}:seen")?.runCatching {
                // The seen time is parsed as an ISO-8601 instant. A missing or unparsable value
                // becomes null and shows no warning.
                java.time.Instant.parse(this).toEpochMilli() }?.getOrNull()
            // 3 * 3600_000 = 10,800,000 ms.
            if (seen != null && System.currentTimeMillis() - seen > 3 * 3600_000L) {
                root.addView(text(getString(R.string.helper_home_unreachable,
                    l.ownerName, fmt.format(Date(seen))), 14f, bold = true))
            }
            root.addView(Button(this).apply {
                text = getString(R.string.helper_stop)
                setOnClickListener {
                    AlertDialog.Builder(this@HelperHomeActivity)
                        .setMessage(getString(R.string.helper_stop_q, l.ownerName))
                        .setPositiveButton(R.string.yes) { _, _ ->
                            Thread {
                                // Best effort: the local removal happens even
                                // if the relay call fails.
                                runCatching {
                                    // The path names the link and this device's ID as hex, and the
                                    // call is authorised with the link's token.
                                    RelayClient.call(l.relay, "DELETE",
                                        "/v2/link/${l.linkId}/helpers/${LinkCrypto.hex(Keys.devId())}", l.tok)
                                }
                                store.removeHelping(l.linkId)
                                // One job serves every link, so it is cancelled only when the last
                                // link is gone.
                                if (store.helping().isEmpty()) runCatching { HelperJob.cancel(this@HelperHomeActivity) }
                                // render touches views, so it must run on the main thread.
                                main.post { render() }
                            }.start()
                        }
                        .setNegativeButton(R.string.no, null).show()
                }
            })
        }
        // A stored help offer that hasn't expired gets a button to open it.
        store.get("helpOffer")?.runCatching { JSONObject(this) }?.getOrNull()?.let { o ->
            if (o.optLong("exp") > System.currentTimeMillis()) root.addView(Button(this@HelperHomeActivity).apply {
                // owner is the name fromOwner added when storing the offer. exp is read with a
                // default of 0, so an offer that lacks it shows no button.
                text = getString(R.string.help_offer_open, o.optString("owner"))
                setOnClickListener {
                    startActivity(Intent(this@HelperHomeActivity,
                        com.renmerel.phoneclone.screen.HelpViewerActivity::class.java))
                }
            })
        }
        root.addView(Button(this).apply {
            text = getString(R.string.helper_help_someone)
            setOnClickListener { startActivity(Intent(this@HelperHomeActivity, HelperPairActivity::class.java)) }
        })
        root.addView(Button(this).apply {
            text = getString(R.string.pair_done); setOnClickListener { finish() }
        })
        // The ScrollView lets a long list of links scroll.
        setContentView(ScrollView(this).apply { addView(root) })
    }
}
