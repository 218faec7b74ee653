package com.renmerel.phoneclone.screen

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.renmerel.phoneclone.LinkCrypto
import com.renmerel.phoneclone.LinkStore
import com.renmerel.phoneclone.Outbox
import com.renmerel.phoneclone.R
import com.renmerel.phoneclone.RelayClient
import java.nio.ByteBuffer
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Owner side of a help session: a live room on the relay, a help-offer to the helper, the
 * screen encoded into sealed frames, pointer rings, and control requests handed to the add-on
 * once the owner allows control.
 */
class HelpSessionService : Service() {
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var socket: LiveSocket? = null
    @Volatile private var frames: LiveFrames? = null
    @Volatile private var encoder: ScreenEncoder? = null
    private var projection: MediaProjection? = null
    private var ring: View? = null
    @Volatile private var running = false
    @Volatile private var control = false

    override fun onBind(i: Intent?) = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        when {
            i?.action == ACTION_STOP -> stop()
            i?.action == ACTION_CONTROL_ON && running -> {
                control = true
                sendJson(JSONObject().put("t", "control").put("on", true))
            }
            i?.hasExtra("data") == true && !running -> begin(i)
            !running -> stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    private fun begin(i: Intent) {
        val store = LinkStore.get(this)
        val helper = store.helper(i.getStringExtra("helper") ?: "") ?: run { stopSelf(); return }
        running = true
        // Foreground before the projection is taken.
        startForeground(NOTE_ID, notification(helper.name), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        val code = i.getIntExtra("code", 0)
        val data = i.getParcelableExtra("data", Intent::class.java)
        Thread {
            runCatching {
                val relay = store.relay!!
                val res = RelayClient.call(relay, "POST", "/v2/link/${store.linkIdHex}/live", store.token,
                    JSONObject().put("helper", helper.dev))
                val j = res.json
                require(res.ok && j != null) { "the relay answered ${res.code}" }
                val sid = j.getString("sid")
                val sk = ByteArray(32).also { SecureRandom().nextBytes(it) }
                val offer = JSONObject().put("t", "help-offer")
                    .put("sid", sid).put("sk", LinkCrypto.hex(sk)).put("relay", relay)
                    .put("ticket", j.getString("helperTicket"))
                    .put("exp", System.currentTimeMillis() + 10 * 60_000L).toString()
                // In the room before the helper is told of it.
                frames = LiveFrames(sk, LinkCrypto.unhex(sid), true).also { sk.fill(0) }
                socket = LiveSocket(relay, sid, j.getString("ticket"), { incoming(it) },
                    { t -> if (runCatching { JSONObject(t).optString("t") }.getOrNull() == "ended") stop() },
                    { stop() })
                store.enqueue(helper.dev, listOf(LinkStore.Item.json(offer)))
                Outbox.flush(store)
                main.post { capture(code, data) }
            }.onFailure { Log.w("PhoneClone", "help session failed: ${it.message}"); stop() }
        }.start()
    }

    private fun capture(code: Int, data: Intent?) {
        if (!running || data == null) return
        val p = runCatching {
            getSystemService(MediaProjectionManager::class.java).getMediaProjection(code, data)
        }.getOrNull() ?: return
        projection = p
        p.registerCallback(object : MediaProjection.Callback() { override fun onStop() = stop() }, main)
        val dm = resources.displayMetrics
        encoder = ScreenEncoder(p, dm.widthPixels, dm.heightPixels, dm.densityDpi,
            { w, h, csd -> sendConfig(w, h, csd) },
            { key, pts, au -> send(1, ByteBuffer.allocate(9 + au.size).put((if (key) 1 else 0).toByte()).putLong(pts).put(au).array()) }
        ).also { it.start() }
    }

    /** Kind 2: width and height as unsigned 16-bit values, one zero byte, the codec config. */
    private fun sendConfig(w: Int, h: Int, csd: ByteArray) =
        send(2, ByteBuffer.allocate(5 + csd.size).putShort(w.toShort()).putShort(h.toShort()).put(0).put(csd).array())

    private fun send(kind: Int, plain: ByteArray) {
        val f = frames ?: return
        socket?.send(f.seal(kind, plain))
    }

    private fun sendJson(p: JSONObject) = send(4, p.toString().toByteArray())

    private fun incoming(b: ByteArray) {
        val fr = frames?.open(b) ?: return
        val p = runCatching { JSONObject(String(fr.plain)) }.getOrNull() ?: return
        when (fr.kind) {
            3 -> main.post { ring(p.optDouble("x"), p.optDouble("y")) }
            4 -> when (p.optString("t")) {
                "hello", "needKey" -> encoder?.let { e -> e.lastConfig?.let { sendConfig(e.w, e.h, it) }; e.keyFrame() }
                "tap", "back", "home", "type" -> if (control) control(p)
            }
        }
    }

    /** Hands a control request to the add-on, or tells the viewer why not. */
    private fun control(p: JSONObject) {
        val refused = if (getSystemService(KeyguardManager::class.java).isKeyguardLocked) "locked"
        else when (ControlConsentActivity.addOnState(this)) {
            "ok" -> null
            "off" -> "not-enabled"
            else -> "no-addon"
        }
        if (refused != null) sendJson(JSONObject().put("t", "refused").put("reason", refused))
        else sendBroadcast(Intent(ACTION_ADDON).setPackage(ControlConsentActivity.ADDON).putExtra("json", p.toString()))
    }

    /** A ring where the helper points, for a moment. */
    private fun ring(x: Double, y: Double) {
        if (!running || !Settings.canDrawOverlays(this)) return
        val wm = getSystemService(WindowManager::class.java)
        ring?.let { runCatching { wm.removeView(it) } }
        val dm = resources.displayMetrics
        val size = (56 * dm.density).toInt()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = size / 10f; color = 0xFFFF5722.toInt()
        }
        val v = object : View(this) {
            override fun onDraw(c: Canvas) = c.drawCircle(size / 2f, size / 2f, size / 2f - paint.strokeWidth, paint)
        }
        wm.addView(v, WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.TOP or Gravity.START
            this.x = (x.coerceIn(0.0, 1.0) * dm.widthPixels).toInt() - size / 2
            this.y = (y.coerceIn(0.0, 1.0) * dm.heightPixels).toInt() - size / 2
        })
        ring = v
        main.postDelayed({ if (ring === v) { runCatching { wm.removeView(v) }; ring = null } }, 1500)
    }

    private fun notification(name: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.channel_help),
                NotificationManager.IMPORTANCE_DEFAULT))
        val stopPi = PendingIntent.getService(this, 1,
            Intent(this, HelpSessionService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE)
        val controlPi = PendingIntent.getActivity(this, 2,
            Intent(this, ControlConsentActivity::class.java).putExtra("helper", name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(getString(R.string.help_title, name)).setOngoing(true)
            .addAction(Notification.Action.Builder(null, getString(R.string.help_stop), stopPi).build())
            .addAction(Notification.Action.Builder(null, getString(R.string.control_button), controlPi).build())
            .build()
    }

    /** A stop text to the viewer, then encoder, projection and socket stopped and keys wiped. */
    @Synchronized
    private fun stop() {
        if (!running) { stopSelf(); return }
        running = false
        runCatching { socket?.text("""{"t":"stop"}""") }
        encoder?.stop(); runCatching { projection?.stop() }; socket?.close(); frames?.wipe()
        encoder = null; projection = null; socket = null; frames = null
        main.post { ring?.let { r -> runCatching { getSystemService(WindowManager::class.java).removeView(r) } }; ring = null }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() { stop(); super.onDestroy() }

    companion object {
        const val ACTION_CONTROL_ON = "com.renmerel.phoneclone.HELP_CONTROL_ON"
        const val ACTION_STOP = "com.renmerel.phoneclone.HELP_STOP"
        const val ACTION_ADDON = "com.renmerel.phoneclone.helpcontrol.CONTROL"
        private const val CHANNEL = "help"
        private const val NOTE_ID = 4206
    }
}
