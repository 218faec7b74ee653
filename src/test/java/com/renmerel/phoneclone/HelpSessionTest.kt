package com.renmerel.phoneclone

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import com.renmerel.phoneclone.screen.HelpSessionService
import com.renmerel.phoneclone.screen.HelpViewerActivity
import com.renmerel.phoneclone.screen.LiveFrames
import com.renmerel.phoneclone.screen.LiveSocket
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

class HelpSessionTest : AppTest() {
    /** The other end of a live session, played by the test. */
    private inner class End(sk: ByteArray, sid: String, ticket: String, owner: Boolean) {
        /**
         * The owner flag goes to LiveFrames. The two ends of one session pass opposite values:
         * false for the viewer, true for the owner.
         */
        val frames = LiveFrames(sk, LinkCrypto.unhex(sid), owner)
        val got = LinkedBlockingQueue<JSONObject>()
        /**
         * Binary frames that fail to open, or are not kind 4, are dropped; text frames are parsed
         * as JSON as they come. The third callback ignores its event.
         */
        val socket = LiveSocket(relay.url, sid, ticket,
            { b -> frames.open(b)?.takeIf { it.kind == 4 }?.let { got += JSONObject(String(it.plain)) } },
            { t -> got += JSONObject(t) }, {})
        fun send(kind: Int, b: ByteArray) = socket.send(frames.seal(kind, b))
        /** The next message of type [t], while the app's main looper runs. */
        fun next(t: String): JSONObject {
            // 500 rounds, each polling up to 20 ms and idling the looper 50 ms when nothing came,
            // bound the wait. Messages of other types are taken off the queue and thrown away, so
            // one skipped here cannot be asked for later.
            repeat(500) {
                val m = got.poll(20, TimeUnit.MILLISECONDS)
                if (m == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                else if (m.optString("t") == t) return m
            }
            throw AssertionError("no $t")
        }
    }

    @Test fun sessionOffersHelpTurnsControlOnAndRefusesWithoutTheAddOn() {
        val ann = Peer("Ann")
        addComputer(Peer("Desk")); addHelper(ann)
        // A code of -1 equals Activity.RESULT_OK. The helper extra is Ann's device hex, so the
        // offer is sealed to Ann.
        val svc = Robolectric.buildService(HelpSessionService::class.java, Intent(app, HelpSessionService::class.java)
            .putExtra("code", -1).putExtra("data", Intent()).putExtra("helper", ann.devHex)).create().startCommand(0, 1).get()
        waitFor("the offer") { relay.mailbox(link, ann.devHex).isNotEmpty() }
        val offer = ann.open(relay.mailbox(link, ann.devHex).single(), LinkCrypto2.UP, link)!!
        // The offer names the relay and carries the sid, the hex key sk and the ticket that the
        // viewer end is built from.
        assertEquals(listOf("help-offer", relay.url), listOf(offer.getString("t"), offer.getString("relay")))

        val viewer = End(LinkCrypto.unhex(offer.getString("sk")), offer.getString("sid"), offer.getString("ticket"), false)
        svc.onStartCommand(Intent(HelpSessionService.ACTION_CONTROL_ON), 0, 2)
        assertEquals(true, viewer.next("control").getBoolean("on"))
        viewer.send(4, JSONObject().put("t", "tap").put("x", 0.5).put("y", 0.5).toString().toByteArray())
        // With control on but no add-on, a tap is answered with a refused message whose reason is
        // no-addon.
        assertEquals("no-addon", viewer.next("refused").getString("reason"))
        svc.onStartCommand(Intent(HelpSessionService.ACTION_STOP), 0, 3)
        viewer.next("ended")
    }

    @Test fun viewerShowsTheScreenAndSendsTapsOnceControlIsOn() {
        // Registers an AVC decoder with Robolectric's codec shadow, so the viewer can set one up.
        // Its callback does nothing.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1024, 1024) { _, _ -> })
        relayLink(link)
        // Opens a live session at the relay with the owner token. The reply gives the sid, the
        // owner's ticket and the helperTicket the viewer uses.
        val live = RelayClient.call(relay.url, "POST", "/v2/link/$link/live", tok, JSONObject().put("helper", "x")).json!!
        // The shared key is the 32 bytes 0, 1, …, 31. Both the stored offer and the owner end use
        // it.
        val sk = ByteArray(32) { it.toByte() }
        val sid = live.getString("sid")
        // The viewer screen reads its session from the helpOffer entry. exp is 600,000 ms, that is
        // ten minutes, after now.
        store.put("helpOffer", JSONObject().put("sid", sid).put("sk", LinkCrypto.hex(sk)).put("relay", relay.url)
            .put("ticket", live.getString("helperTicket")).put("exp", System.currentTimeMillis() + 600_000).toString())
        val a = Robolectric.buildActivity(HelpViewerActivity::class.java).setup().get()
        val view = views<SurfaceView>(a.window.decorView).single()
        val fake = shadowOf(view).fakeSurfaceHolder
        // The fake holder gives no real Surface. This delegate overrides only getSurface,
        // returning one backed by a SurfaceTexture, so surfaceCreated gets a surface it can use.
        val holder = object : SurfaceHolder by fake { override fun getSurface() = Surface(SurfaceTexture(false)) }
        fake.callbacks.forEach { it.surfaceCreated(holder) }

        val owner = End(sk, sid, live.getString("ticket"), true)
        owner.next("hello")
        // the screen is left and come back to: the old socket is closed and a new one greets the owner
        val left = HelpViewerActivity::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(a) as LiveSocket
        fake.callbacks.forEach { it.surfaceDestroyed(holder); it.surfaceCreated(holder) }
        owner.next("hello")
        // send returns false here, showing the socket the viewer used before leaving was closed.
        assertFalse(left.send(ByteArray(1)))
        // A kind-2 frame of two shorts, a byte and an int: 2 + 2 + 1 + 4 = 9 bytes, which fills
        // the buffer exactly. The viewer shows help_viewing once it has taken it.
        owner.send(2, ByteBuffer.allocate(9).putShort(720).putShort(1280).put(0).putInt(0x00000001).array())
        waitFor("the screen") { texts(a.window.decorView).contains(text(R.string.help_viewing)) }
        owner.send(4, JSONObject().put("t", "control").put("on", true).toString().toByteArray())
        waitFor("control") { texts(a.window.decorView).contains(text(R.string.control_on_viewer)) }
        views<Button>(a.window.decorView).single { it.text == text(R.string.control_mode_point) }.performClick()
        // In point mode a single ACTION_UP at (10, 10) is sent as a tap. Its x is a fraction of
        // the view's width, so the expected value is 10 / width.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        val tap = owner.next("tap")
        assertEquals(10.0 / view.width, tap.getDouble("x"), 1e-6)
    }
}
