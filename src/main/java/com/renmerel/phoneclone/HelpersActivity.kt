/*
 * Lets the owner review helpers, set each helper's alerts, remove a helper, set one shared quiet
 * period and start pairing a new helper. The render method rebuilds the whole view from LinkStore
 * on every resume and after background changes, so the screen follows the store. Store writes and
 * relay calls run on new threads. Removal and the quiet choice post render back to the main thread
 * through the handler. Pairing opens HelperPairActivity in owner mode.
 */
package com.renmerel.phoneclone

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

/** Pick up to three helpers and choose which alerts each one gets. */
class HelpersActivity : Activity() {
    /**
     * Worker threads post render here because views may only be touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Converts dp to whole pixels, rounding toward zero; at density 2.0, dp(24) gives 48.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    private fun text(s: String, sp: Float, bold: Boolean = false): TextView =
        TextView(this).apply {
            text = s; textSize = sp; setPadding(0, dp(6), 0, dp(6))
            gravity = Gravity.START
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /**
     * Rendering on every resume shows a helper added in HelperPairActivity when the user comes
     * back.
     */
    override fun onResume() { super.onResume(); render() }

    private fun render() {
        val store = LinkStore.get(this)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(32), dp(24), dp(24))
        }
        col.addView(text(getString(R.string.helpers_title), 22f, bold = true))
        col.addView(text(getString(R.string.helpers_body), 15f))
        val fmt = DateFormat.getDateInstance(DateFormat.MEDIUM)
        val helpers = store.helpers()
        if (helpers.isEmpty()) col.addView(text(getString(R.string.helpers_none), 16f))
        for (h in helpers) {
            col.addView(text(h.name, 18f, bold = true))
            col.addView(text(getString(R.string.helpers_since, fmt.format(Date(h.added)), h.model), 14f))
            // The keys "scam" and "quiet" are the fields written into each helper's alerts JSON.
            for ((key, label) in listOf("scam" to R.string.helpers_alert_scam, "quiet" to R.string.helpers_alert_quiet)) {
                col.addView(CheckBox(this).apply {
                    // A key absent from the alerts counts as on, so a helper with no saved choice
                    // shows both boxes checked.
                    text = getString(label); isChecked = h.alerts.optBoolean(key, true)
                    setOnCheckedChangeListener { _, on ->
                        Thread {
                            // The write starts from the helper's current alerts in the store, under its
                            // lock, so a switch changed earlier on this screen is kept. It runs off the main thread.
                            synchronized(store) { store.setHelperAlerts(h.dev, (store.helper(h.dev)?.alerts ?: JSONObject()).put(key, on)) }
                        }.start()
                    }
                })
            }
            col.addView(Button(this).apply {
                text = getString(R.string.main_remove)
                setOnClickListener {
                    AlertDialog.Builder(this@HelpersActivity)
                        .setMessage(getString(R.string.helpers_remove_q, h.name))
                        .setPositiveButton(R.string.yes) { _, _ ->
                            Thread {
                                // let the helper know before dropping them
                                runCatching {
                                    // The helper is told and the outbox flushed before the relay
                                    // entry and the local record go. Each step sits in
                                    // runCatching, so a failure there does not stop the local
                                    // removal.
                                    val ev = JSONObject().put("t", "helper-removed")
                                        .put("at", System.currentTimeMillis()).toString()
                                    store.enqueue(h.dev, listOf(LinkStore.Item.json(ev)))
                                    Outbox.flush(store)
                                }
                                runCatching {
                                    // A null relay makes this throw, and the runCatching swallows
                                    // it, so removal goes on locally.
                                    RelayClient.call(store.relay!!, "DELETE",
                                        "/v2/link/${store.linkIdHex}/helpers/${h.dev}", store.token)
                                }
                                store.removeHelper(h.dev)
                                // Every linked computer gets a removal event naming the helper.
                                for (c in store.computers()) {
                                    store.enqueue(c.dev, listOf(LinkStore.Item.json(
                                        JSONObject().put("t", "event").put("kind", "helper-removed")
                                            .put("name", h.name).put("at", System.currentTimeMillis()).toString())))
                                }
                                // Status is built after removeHelper, so each computer gets it
                                // from a store without this helper.
                                for (c in store.computers()) {
                                    store.enqueue(c.dev, listOf(LinkStore.Item.json(
                                        LinkService.status(this@HelpersActivity, store, c, "status").toString())))
                                }
                                // A failure to start the service is ignored.
                                runCatching { LinkService.start(this@HelpersActivity) }
                                main.post { render() }
                            }.start()
                        }
                        .setNegativeButton(R.string.no, null).show()
                }
            })
        }
        // one quiet period shared by all helpers
        if (helpers.isNotEmpty()) {
            col.addView(text(getString(R.string.helpers_quiet_title), 16f, bold = true))
            // If the stored hours match none of the options, no button shows as checked.
            val current = QuietCheck.hours(store)
            for (h in listOf(0, 24, 36, 48)) {
                col.addView(RadioButton(this).apply {
                    text = if (h == 0) getString(R.string.helpers_quiet_off)
                           else getString(R.string.helpers_quiet_hours, h.toString())
                    isChecked = (current == h)
                    setOnClickListener {
                        Thread {
                            // Off is saved by removing the key rather than storing 0.
                            if (h == 0) store.remove("quietHelpersHours")
                            else store.put("quietHelpersHours", h.toString())
                            // Rebuilt once the choice is saved, so the screen shows it.
                            main.post { render() }
                        }.start()
                    }
                })
            }
            col.addView(text(getString(R.string.helpers_quiet_note), 13f))
        }
        // The add button is hidden once three helpers exist or while the phone is not linked.
        if (store.linked && helpers.size < 3) {
            col.addView(Button(this).apply {
                text = getString(R.string.helpers_add)
                setOnClickListener {
                    startActivity(Intent(this@HelpersActivity, HelperPairActivity::class.java)
                        .putExtra("owner", true))
                }
            })
        }
        if (!store.linked) col.addView(text(getString(R.string.helper_needs_link), 14f))
        col.addView(Button(this).apply {
            text = getString(R.string.pair_done); setOnClickListener { finish() }
        })
        // Each render swaps in a new ScrollView, so the view returns to the top.
        setContentView(ScrollView(this).apply { addView(col) })
    }
}
