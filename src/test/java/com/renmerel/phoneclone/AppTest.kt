package com.renmerel.phoneclone

import android.app.Application
import android.app.job.JobParameters
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renmerel.phoneclone.stubs.RelayStandIn
import com.renmerel.phoneclone.stubs.StandIns
import java.security.interfaces.ECPublicKey
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** Fresh stand-ins and a fresh store for each test, and the devices that tests play. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var relay: RelayStandIn
    val app: Application get() = RuntimeEnvironment.getApplication()
    val store: LinkStore get() = LinkStore.get(app)
    val link = "00112233445566778899aabbccddeeff"
    val tok = "owner-token"

    // The store is a process-wide singleton; each test gets a new app.
    private val one = LinkStore::class.java.getDeclaredField("one").apply { isAccessible = true }

    @Before fun standIns() {
        one.set(null, null)
        relay = StandIns.install()
    }

    @After fun stopStandIns() {
        relay.stop()
        ShadowContentResolver.getProvider(Uri.parse("content://sms")).shutdown()
        (one.get(null) as LinkStore?)?.close()
    }

    /** Runs the main looper, and waits for background work, until [cond] holds. */
    fun waitFor(what: String, cond: () -> Boolean) {
        repeat(1500) {
            if (cond()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** Runs the LinkService start that the code under test asked for. */
    fun runLinkService() {
        val i = shadowOf(app).nextStartedService
        Robolectric.buildService(LinkService::class.java, i).create().startCommand(0, 1)
    }

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    inline fun <reified T : View> views(v: View): List<T> = all(v).filterIsInstance<T>()

    /** The job framework's parameters; nothing here reads them. */
    fun jobParams(): JobParameters {
        val c = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        c.isAccessible = true
        return c.newInstance(*c.parameterTypes.map { t ->
            when (t) { Int::class.java -> 0; Boolean::class.java -> false; else -> null }
        }.toTypedArray()) as JobParameters
    }

    fun addComputer(pc: Peer, whose: String = "family", sending: Boolean = false) = store.addComputer(
        link, relay.url, tok, pc.devHex, pc.name, pc.idPub, 1, pc.prePub, whose,
        PairLogic.floor().put("sending", if (sending) "on" else "off"), JSONObject(), false, emptyMap(), JSONObject())

    /** A helper of this phone, known to the store and to the relay. */
    fun addHelper(h: Peer) {
        store.addHelper(h.devHex, h.name, h.idPub, 1, h.prePub, "Pixel")
        relayLink(link).helpers[h.devHex] = RelayStandIn.Helper(LinkCrypto.sha256Hex(h.tok))
    }

    fun relayLink(l: String) = relay.links.getOrPut(l) { RelayStandIn.Link() }.apply { if (ownerTok == null) ownerTok = tok }

    /** A computer, helper or owner phone played by the test. */
    class Peer(val name: String = "peer") {
        val id = LinkCrypto2.newEcdh()
        val idPub = LinkCrypto2.xy(id.public as ECPublicKey)
        val dev = LinkCrypto2.devId(idPub)
        val devHex = LinkCrypto.hex(dev)
        val pre = LinkCrypto2.newEcdh()
        val prePub = LinkCrypto2.xy(pre.public as ECPublicKey)
        val sign = LinkCrypto2.signWith(id.private)
        val tok = "token-of-$devHex"
        private var counter = 0L

        fun prekey(): JSONObject = JSONObject().put("id", 1).put("pub", LinkCrypto.hex(prePub))
            .put("sig", LinkCrypto.hex(sign(LinkCrypto2.prekeySigData(dev, 1, prePub))))

        /** An envelope from this peer to the app's device, sealed to its prekey. */
        fun seal(dir: Byte, link: String, msg: JSONObject, prekey: LinkStore.Prekey): ByteArray =
            LinkCrypto2.seal(dir, LinkCrypto2.JSON, LinkCrypto.unhex(link), dev, Keys.devId(), ++counter,
                prekey.id, prekey.pub, idPub, Keys.identityPub(), msg.toString().toByteArray(), sign)

        /** What the app's device sealed to this peer. */
        fun open(env: ByteArray, dir: Byte, link: String): JSONObject? = LinkCrypto2.open(
            env, dir, LinkCrypto.unhex(link), dev, idPub, mapOf(LinkCrypto.hex(Keys.devId()) to Keys.identityPub()),
            { if (it == 1L) pre.private else null }, { 0 }).opened?.let { JSONObject(it.text) }
    }
}
