package com.renmerel.phoneclone.screen

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.renmerel.phoneclone.LinkCrypto
import com.renmerel.phoneclone.LinkStore
import com.renmerel.phoneclone.R
import org.json.JSONObject
import java.nio.ByteBuffer

/**
 * Viewer side of a help session: connects to the offered session, shows the
 * other screen, and — once control is granted — shows a toolbar
 * (Point/Tap, Back, Home, type-text). In Tap mode with control on, our taps go
 * out as control taps; otherwise they go out as pointer rings.
 *
 * Frame kinds: 1 = video, 2 = decoder config, 3 = pointer, 4 = control JSON.
 */
class HelpViewerActivity : Activity() {
    private lateinit var surface: SurfaceView
    private lateinit var status: TextView
    private var socket: LiveSocket? = null
    private var frames: LiveFrames? = null
    private var decoder: ScreenDecoder? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set once the session is over, whether by the peer's "ended" note, by the current socket
     * closing, or by stop(); while it is false, leaving the screen still sends a stop message.
     */
    private var ended = false
    private lateinit var controls: LinearLayout
    /**
     * Written only from the peer's "control" message. While it is false, every tap goes out as a
     * pointer ring, whatever tapMode is.
     */
    @Volatile private var control = false
    /**
     * Toggled only by the mode button, and it has an effect only while control is on.
     */
    private var tapMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = LinkStore.get(this)
        // The offer is read once and removed at once, so reopening the screen shows the "offer
        // gone" text. Malformed JSON is treated the same as a missing offer.
        val offer = store.get("helpOffer")
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        store.remove("helpOffer")

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK)
        }
        status = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = 15f; setPadding(24, 24, 24, 12)
        }
        root.addView(status)
        val surfaceFrame = FrameLayout(this)
        surface = SurfaceView(this)
        surfaceFrame.addView(surface, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Height 0 with weight 1 lets the surface take whatever space is left after the status
        // text, toolbar and stop button.
        root.addView(surfaceFrame, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        controls = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; visibility = View.GONE
        }
        val barTop = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        Button(this).apply {
            text = getString(R.string.control_mode_point)
            setOnClickListener {
                // The button's label always names the mode now in force.
                tapMode = !tapMode
                text = getString(
                    if (tapMode) R.string.control_mode_tap else R.string.control_mode_point
                )
            }
        }.also { barTop.addView(it) }
        Button(this).apply {
            text = getString(R.string.control_back)
            setOnClickListener { send(4, JSONObject().put("t", "back").toString().toByteArray()) }
        }.also { barTop.addView(it) }
        Button(this).apply {
            text = getString(R.string.control_home)
            setOnClickListener { send(4, JSONObject().put("t", "home").toString().toByteArray()) }
        }.also { barTop.addView(it) }
        controls.addView(barTop)
        val barTyping = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val typeInput = EditText(this).apply {
            hint = getString(R.string.control_type_hint)
            setTextColor(Color.WHITE); setHintTextColor(Color.GRAY)
        }
        barTyping.addView(typeInput, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        Button(this).apply {
            text = getString(R.string.control_type_send)
            setOnClickListener {
                // The text is capped at 200 characters. An empty field sends nothing and keeps the
                // field as it is.
                val txt = typeInput.text.toString().take(200)
                if (txt.isNotEmpty()) {
                    send(4, JSONObject().put("t", "type").put("text", txt).toString().toByteArray())
                    typeInput.setText("")
                }
            }
        }.also { barTyping.addView(it) }
        controls.addView(barTyping)
        root.addView(controls)
        Button(this).apply { text = getString(R.string.help_stop); setOnClickListener { stop() } }
            .also { root.addView(it) }
        setContentView(root)

        // optLong gives 0 when "exp" is absent, so an offer with no expiry counts as expired.
        if (offer == null || offer.optLong("exp") < System.currentTimeMillis()) {
            status.text = getString(R.string.help_offer_gone)
            return
        }
        status.text = getString(R.string.help_connecting)
        val sk = LinkCrypto.unhex(offer.getString("sk"))
        val sid = LinkCrypto.unhex(offer.getString("sid"))
        // The raw key array is cleared straight after LiveFrames is built from it.
        frames = LiveFrames(sk, sid, false).also { sk.fill(0) }

        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                decoder = ScreenDecoder(holder.surface)
                // The socket and decoder are built only once a surface exists, so incoming video
                // always has somewhere to render. A surface made again closes the old socket, whose
                // close no longer counts as the end.
                socket?.close()
                // A lateinit local lets the close callback compare against this exact socket, so a
                // close from a socket replaced by a later surface is ignored.
                lateinit var s: LiveSocket
                s = LiveSocket(
                    offer.getString("relay"), offer.getString("sid"), offer.getString("ticket"),
                    { incoming(it) },
                    { t -> main.post { note(t) } },
                    { main.post { if (!ended && socket === s) { status.text = getString(R.string.help_ended_short); ended = true } } }
                )
                socket = s
                // Hello and needKey go out 1.5 s after each surface creation, on whichever socket
                // is current by then.
                main.postDelayed({
                    send(4, JSONObject().put("t", "hello").toString().toByteArray())
                    send(4, JSONObject().put("t", "needKey").toString().toByteArray())
                }, 1500)
            }
            override fun surfaceChanged(holder: SurfaceHolder, f: Int, w: Int, h: Int) {}
            // Only the decoder is released here. The socket stays open until a new surface
            // replaces it or the session stops.
            override fun surfaceDestroyed(holder: SurfaceHolder) { decoder?.release() }
        })

        surface.setOnTouchListener { v, ev ->
            if (ev.action == MotionEvent.ACTION_UP && (decoder?.w ?: 0) > 0) {
                if (control && tapMode) {
                    // Coordinates are fractions of the view size. For example, x=540 on a
                    // 1080-wide view gives 0.5, and clamping keeps a touch dragged outside the
                    // view within 0..1.
                    val px = (ev.x / v.width).toDouble().coerceIn(0.0, 1.0)
                    val py = (ev.y / v.height).toDouble().coerceIn(0.0, 1.0)
                    send(4, JSONObject().put("t", "tap").put("x", px).put("y", py).toString().toByteArray())
                } else {
                    val nx = (ev.x / v.width).toDouble().coerceIn(0.0, 1.0)
                    val ny = (ev.y / v.height).toDouble().coerceIn(0.0, 1.0)
                    send(3, JSONObject().put("p", "ring").put("x", nx).put("y", ny).toString().toByteArray())
                }
            }
            true
        }
    }

    /**
     * Nothing is sent when frames is null (offer missing or expired) or when no socket exists.
     * Each payload is sealed together with its kind.
     */
    private fun send(kind: Int, plain: ByteArray) {
        val f = frames ?: return
        socket?.send(f.seal(kind, plain))
    }

    /**
     * Frames that fail to open are dropped. Video and config go straight to the decoder on the
     * calling thread, while UI changes are posted to the main thread.
     */
    private fun incoming(data: ByteArray) {
        val d = frames ?: return
        val fr = d.open(data) ?: return
        when (fr.kind) {
            1 -> {
                // Video payload: one flag byte (1 means keyframe), then an 8-byte big-endian
                // timestamp (ByteBuffer's default order), then the access unit.
                val buf = ByteBuffer.wrap(fr.plain)
                val key = buf.get().toInt() == 1
                val pts = buf.long
                val au = ByteArray(buf.remaining()).also { buf.get(it) }
                decoder?.frame(au, pts, key)
            }
            2 -> {
                val buf = ByteBuffer.wrap(fr.plain)
                // Config payload: unsigned 16-bit width and height, one skipped byte, then the
                // codec config bytes. For example, bytes 0x04 0x38 read as 1080.
                val w = buf.short.toUShort().toInt()
                val h = buf.short.toUShort().toInt()
                buf.get()
                decoder?.configure(w, h, ByteArray(buf.remaining()).also { buf.get(it) })
                main.post { status.text = getString(R.string.help_viewing) }
            }
            4 -> {
                // Unparsable JSON and unknown "t" values are ignored.
                val json = runCatching { JSONObject(String(fr.plain)) }.getOrNull() ?: return
                when (json.optString("t")) {
                    "control" -> main.post {
                        // optBoolean defaults to false, so a "control" message without "on" turns
                        // control off and hides the toolbar.
                        control = json.optBoolean("on")
                        controls.visibility = if (control) View.VISIBLE else View.GONE
                        status.text = getString(
                            if (control) R.string.control_on_viewer else R.string.help_viewing
                        )
                    }
                    "refused" -> main.post {
                        // "no-addon" and "not-enabled" share one message. Any other reason,
                        // including a missing one, gets the generic refusal text.
                        status.text = when (json.optString("reason")) {
                            "locked" -> getString(R.string.control_refused_locked)
                            "paused" -> getString(R.string.control_refused_paused)
                            "password" -> getString(R.string.control_refused_password)
                            "no-addon", "not-enabled" -> getString(R.string.help_refused)
                            else -> getString(R.string.control_refused_other)
                        }
                    }
                }
            }
        }
    }

    /**
     * Text messages from the socket arrive here on the main thread, and any that are not JSON are
     * ignored.
     */
    private fun note(t: String) {
        val json = runCatching { JSONObject(t) }.getOrNull() ?: return
        when (json.optString("t")) {
            "ending" -> status.text = getString(R.string.help_ending)
            "ended" -> { ended = true; status.text = getString(R.string.help_ended_short); socket?.close() }
        }
    }

    /**
     * The stop message is sent only if the session has not already ended, and a failure to send it
     * is swallowed. The socket, decoder and frame keys are then released before the screen
     * finishes.
     */
    private fun stop() {
        if (!ended) runCatching { socket?.text("""{"t":"stop"}""") }
        ended = true; socket?.close(); decoder?.release(); frames?.wipe()
        finish()
    }

    override fun onDestroy() {
        // Repeats the cleanup so that leaving the screen without pressing Stop still tells the
        // peer and wipes the keys. After stop(), ended is already true, so no second stop message
        // goes out.
        if (!ended) runCatching { socket?.text("""{"t":"stop"}""") }
        socket?.close(); decoder?.release(); frames?.wipe()
        super.onDestroy()
    }
}
