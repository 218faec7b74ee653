/*
 * Builds a screen, in code alone, that sends shared text to the computers held in LinkStore.
 * onCreate passes any ACTION_SEND text to render, which throws away and rebuilds the whole view
 * tree on each call. render picks one of three states from the targets, sent and note. The send
 * button hands the work to send on a worker thread, then posts back to the main thread to update
 * sent or note and render again. send enforces the daily count, writes a receipt, queues one JSON
 * message per target and starts LinkService.
 */
package com.renmerel.phoneclone

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.security.SecureRandom

// AskActivity: text shared to this app is sent as a one-way, timestamped note
// to every paired computer that is not paused and not marked "own".
class AskActivity : Activity() {

    /**
     * Worker threads post through this so that state changes and render run on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var note = ""
    /**
     * Turns true only after a successful send; render then shows the confirmation in place of the
     * form.
     */
    private var sent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any other action, or a missing extra, starts the field empty.
        val shared = if (intent?.action == Intent.ACTION_SEND)
            intent?.getStringExtra(Intent.EXTRA_TEXT).orEmpty() else ""
        render(shared)
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun text(s: String, size: Float, bold: Boolean = false) = TextView(this).apply {
        text = s
        textSize = size
        setPadding(0, dp(8), 0, dp(8))
        gravity = Gravity.START
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
    }

    private fun render(shared: String) {
        val store = LinkStore.get(this)
        val targets = store.computers().filter { !it.paused && it.whose != "own" }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(32), dp(24), dp(24))
        }
        box.addView(text(getString(R.string.ask_title), 22f, true))
        if (targets.isEmpty()) {
            box.addView(text(getString(R.string.ask_nobody), 16f))
        } else if (sent) {
            box.addView(text(getString(R.string.ask_sent,
                targets.joinToString(", ") { it.name }), 16f))
        } else {
            box.addView(text(getString(R.string.ask_body,
                targets.joinToString(", ") { it.name }), 16f))
            val field = EditText(this).apply {
                // The prefill is capped at 1000 characters, the same cap applied to the sent body.
                setText(shared.take(1000))
                minLines = 4
                textSize = 16f
                hint = getString(R.string.ask_hint)
            }
            box.addView(field)
            box.addView(Button(this).apply {
                this.text = getString(R.string.ask_send)
                setOnClickListener {
                    val body = field.text.toString().trim().take(1000)
                    // render refills the field from its argument, so an entry of only whitespace
                    // comes back empty.
                    if (body.isEmpty()) { note = getString(R.string.ask_empty); render(body); return@setOnClickListener }
                    // One send per tap: the button stays off until the screen is rebuilt.
                    it.isEnabled = false
                    Thread {
                        // A thrown exception counts as a failure, so errors also show the limit
                        // message.
                        val ok = runCatching { send(store, targets, body) }.getOrDefault(false)
                        main.post {
                            if (ok) { sent = true; note = "" }
                            else note = getString(R.string.ask_limit)
                            render(body)
                        }
                    }.start()
                }
            })
        }
        if (note.isNotEmpty()) box.addView(text(note, 14f, true))
        box.addView(Button(this).apply {
            text = getString(R.string.pair_done)
            setOnClickListener { finish() }
        })
        setContentView(ScrollView(this).apply { addView(box) })
    }

    private fun send(store: LinkStore, targets: List<LinkStore.Computer>, body: String): Boolean {
        // Daily cap of 20 asks, counted per calendar day.
        val day = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(java.util.Date())
        // A missing key reads as 0. With 19 used, this call writes 20 and sends; the next call
        // reads 20 and returns false.
        val used = store.get("askDay:$day")?.toInt() ?: 0
        if (used >= 20) return false
        // The count rises once per send, not once per target.
        store.put("askDay:$day", (used + 1).toString())
        // 8 random bytes give a 16-character hex id, which also keys the receipt.
        val id = ByteArray(8).also { SecureRandom().nextBytes(it) }.let(LinkCrypto::hex)
        val msg = org.json.JSONObject()
            .put("t", "ask").put("id", id)
            .put("at", System.currentTimeMillis())
            .put("text", body)
        // Local receipt with a short preview of the sent text.
        store.put("ask:$id", org.json.JSONObject()
            .put("at", System.currentTimeMillis())
            .put("preview", PairLogic.clean(body, 40)).toString())
        for (pc in targets)
            store.enqueue(pc.dev, listOf(LinkStore.Item.json(msg.toString())))
        LinkService.start(this)
        return true
    }
}
