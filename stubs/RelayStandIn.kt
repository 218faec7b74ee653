/*
 * Stand-in for the relay server, which cannot be had here. A small working relay on
 * okhttp's MockWebServer over HTTPS, with a localhost certificate that this JVM is told to
 * trust: helper rooms, link tokens and helpers, prekeys, mailboxes with acks, device status,
 * and live sessions whose WebSocket room pairs the owner's and the helper's sockets.
 * Tests and the start run it in-process; the app reaches it through the phoneclone.relay
 * setting.
 */
package com.renmerel.phoneclone.stubs

import com.renmerel.phoneclone.LinkCrypto
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class RelayStandIn : Dispatcher() {
    class Room(val kind: String, val link: String, val hello: String, val del: String) {
        var answer: String? = null
        val confirms = mutableListOf<String>()
        var nacks = 0
        var done: String? = null
    }

    class Helper(val tokHash: String) { var ended = false }

    class Link {
        var ownerTok: String? = null
        var phoneDev: String? = null
        val helpers = LinkedHashMap<String, Helper>()
        val prekeys = HashMap<String, JSONObject>()
        val seen = HashMap<String, String>()
    }

    class Mail(val seq: Long, val box: String, val b64: String)

    class Live(val sid: String, val ticket: String, val helperTicket: String) {
        val sockets = arrayOfNulls<WebSocket>(2)
        // what was sent to a side before it joined
        val pending = arrayOf(mutableListOf<Any>(), mutableListOf<Any>())
    }

    private val server = MockWebServer()
    val rooms = HashMap<String, Room>()
    val links = HashMap<String, Link>()
    private val mail = HashMap<String, MutableList<Mail>>()
    private val live = HashMap<String, Live>()
    private var seq = 0L
    val url: String

    init {
        server.useHttps(certs.sslSocketFactory(), false)
        server.dispatcher = this
        server.start()
        url = "https://localhost:${server.port}"
    }

    fun stop() = server.shutdown()

    private fun reply(code: Int, body: JSONObject? = null) = MockResponse().setResponseCode(code).apply {
        // 204 carries no body
        if (code != 204) setBody((body ?: JSONObject()).toString()).setHeader("Content-Type", "application/json")
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val u = request.requestUrl!!
        val p = u.pathSegments
        val m = request.method ?: "GET"
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrDefault(JSONObject())
        val tok = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (p.size >= 2 && p[0] == "v2" && p[1] == "room") return room(m, p.drop(2), body, u.queryParameter("proof"))
        if (p.size >= 4 && p[0] == "v2" && p[1] == "live" && p[3] == "ws") return liveSocket(p[2], tok)
        if (p.size < 4 || p[0] != "v2" || p[1] != "link") return reply(404)
        val l = links.getOrPut(p[2]) { Link() }
        val who = caller(l, tok) ?: return reply(401)
        if (who == GONE) return reply(410)
        return when (p[3]) {
            "mail" -> if (m == "POST") post(p[2], Base64.getDecoder().decode(body.getString("b64")), who)
                else read(p[2], l, who, u.queryParameter("after")?.toLongOrNull() ?: 0L)
            "ack" -> { mail[p[2]]?.removeAll { it.box == who && it.seq <= body.optLong("after") }; reply(200) }
            "status" -> reply(200, JSONObject().put("seen", JSONObject(l.seen as Map<*, *>)))
            "prekey" -> if (m == "PUT") { l.prekeys[p[4]] = body; reply(204) }
                else l.prekeys[p[4]]?.let { reply(200, it) } ?: reply(404)
            "helper-room" -> if (who != PHONE) reply(403) else {
                rooms[body.getString("room")] = Room("helper", p[2], body.getString("hello"), body.getString("del"))
                reply(201)
            }
            "helpers" -> helpers(m, l, who, p.getOrNull(4), body)
            "live" -> if (who != PHONE) reply(403) else {
                val s = Live(hex(16), hex(32), hex(32))
                live[s.sid] = s
                reply(201, JSONObject().put("sid", s.sid).put("ticket", s.ticket).put("helperTicket", s.helperTicket))
            }
            else -> reply(404)
        }
    }

    /** The mailbox a token reads: the phone's for the owner, a helper's own; null for none. */
    private fun caller(l: Link, tok: String?): String? {
        if (tok.isNullOrEmpty()) return null
        // The first token used on a link is its owner's.
        if (l.ownerTok == null) l.ownerTok = tok
        if (tok == l.ownerTok) return PHONE
        val h = l.helpers.entries.find { it.value.tokHash == LinkCrypto.sha256Hex(tok) } ?: return null
        return if (h.value.ended) GONE else h.key
    }

    private fun room(m: String, p: List<String>, body: JSONObject, proof: String?): MockResponse {
        val id = p.getOrNull(0) ?: return reply(404)
        val r = rooms[id] ?: return reply(404)
        if (m == "DELETE") {
            if (proof == null || LinkCrypto.sha256Hex(proof) != r.del) return reply(403)
            rooms.remove(id); return reply(204)
        }
        if (m == "GET") return reply(200, JSONObject().put("kind", r.kind).put("link", r.link).put("hello", r.hello)
            .put("answer", r.answer ?: JSONObject.NULL).put("confirms", JSONArray(r.confirms))
            .put("nacks", r.nacks).put("done", r.done ?: JSONObject.NULL))
        when (p.getOrNull(1)) {
            "answer" -> { if (r.answer != null) return reply(409); r.answer = body.getString("b64") }
            "confirm" -> r.confirms += body.getString("b64")
            "nack" -> r.nacks++
            "done" -> r.done = body.getString("b64")
            else -> return reply(404)
        }
        return reply(201)
    }

    private fun helpers(m: String, l: Link, who: String, dev: String?, body: JSONObject): MockResponse {
        if (m == "POST") {
            if (who != PHONE) return reply(403)
            if (l.helpers.values.count { !it.ended } >= 3) return reply(409)
            val d = body.getString("dev")
            l.helpers[d] = Helper(body.getString("tok"))
            body.optJSONObject("prekey")?.let { l.prekeys[d] = it }
            return reply(201)
        }
        val h = l.helpers[dev] ?: return reply(404)
        if (who != PHONE && who != dev) return reply(403)
        h.ended = true
        return reply(204)
    }

    /** An envelope goes to the mailbox its header names: direction 2 to the phone, 1 to its receiver. */
    private fun post(link: String, env: ByteArray, who: String): MockResponse {
        if (env.size < 35) return reply(400)
        val l = links.getOrPut(link) { Link() }
        val box = if (env[1] == 2.toByte()) PHONE else LinkCrypto.hex(env.copyOfRange(27, 35))
        if (env[1] == 2.toByte()) l.phoneDev = LinkCrypto.hex(env.copyOfRange(27, 35))
        else if (who == PHONE) l.phoneDev = LinkCrypto.hex(env.copyOfRange(19, 27))
        val s = ++seq
        mail.getOrPut(link) { mutableListOf() } += Mail(s, box, Base64.getEncoder().encodeToString(env))
        return reply(201, JSONObject().put("seq", s))
    }

    private fun read(link: String, l: Link, who: String, after: Long): MockResponse {
        (if (who == PHONE) l.phoneDev else who)?.let { l.seen[it] = Instant.now().toString() }
        val items = JSONArray()
        mail[link]?.filter { it.box == who && it.seq > after }
            ?.forEach { items.put(JSONObject().put("seq", it.seq).put("b64", it.b64)) }
        return reply(200, JSONObject().put("items", items))
    }

    /** Mail the way a computer (not played by the app) sends and reads it. */
    @Synchronized
    fun deliver(link: String, env: ByteArray) { post(link, env, "") }

    /** A mailbox item whose body is not base64, as a broken sender might leave it. */
    @Synchronized
    fun deliverBroken(link: String, box: String) { mail.getOrPut(link) { mutableListOf() } += Mail(++seq, box, "not base64!") }

    @Synchronized
    fun mailbox(link: String, dev: String): List<ByteArray> =
        mail[link].orEmpty().filter { it.box == dev }.map { Base64.getDecoder().decode(it.b64) }

    private fun liveSocket(sid: String, tok: String?): MockResponse {
        val s = live[sid] ?: return reply(404)
        val side = when (tok) { s.ticket -> 0; s.helperTicket -> 1; else -> return reply(401) }
        return MockResponse().withWebSocketUpgrade(Side(s, side))
    }

    private inner class Side(val s: Live, val me: Int) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(s) {
            s.sockets[me] = webSocket
            s.pending[me].forEach { send(webSocket, it) }
            s.pending[me].clear()
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            when {
                text == "ping" -> webSocket.send("pong")
                runCatching { JSONObject(text).optString("t") }.getOrNull() == "stop" -> end(s)
                else -> forward(text)
            }
        }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = forward(bytes)
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = webSocket.gone()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = webSocket.gone()
        private fun WebSocket.gone() = synchronized(s) { if (s.sockets[me] === this) s.sockets[me] = null }
        private fun forward(msg: Any) = synchronized(s) {
            val to = s.sockets[1 - me]
            if (to != null) send(to, msg) else s.pending[1 - me] += msg
        }
    }

    private fun send(ws: WebSocket, msg: Any) { if (msg is ByteString) ws.send(msg) else ws.send(msg as String) }

    /** A stop from either side ends the session for both. */
    private fun end(s: Live) {
        synchronized(this) { live.remove(s.sid) }
        synchronized(s) {
            s.sockets.filterNotNull().forEach { it.send("""{"t":"ended"}"""); it.close(1000, "ended") }
        }
    }

    companion object {
        const val PHONE = "phone"
        private const val GONE = "-gone"

        private fun hex(n: Int) = LinkCrypto.hex(ByteArray(n).also { SecureRandom().nextBytes(it) })

        /** One localhost certificate, trusted by this JVM through its trust store setting. */
        private val certs: HandshakeCertificates by lazy {
            val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
            val ks = KeyStore.getInstance("JKS").apply { load(null, null); setCertificateEntry("relay", held.certificate) }
            val f = File.createTempFile("relay-trust", ".jks").apply { deleteOnExit() }
            f.outputStream().use { ks.store(it, "relay".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", f.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "relay")
            System.setProperty("javax.net.ssl.trustStoreType", "JKS")
            HandshakeCertificates.Builder().heldCertificate(held).build()
        }
    }
}
