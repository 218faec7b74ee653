/*
 * Opens one OkHttp WebSocket to a relay live room and passes binary messages, text messages and
 * closure to the given callbacks. The connection is started in init, send and text write to it,
 * queued reports its backlog, and close ends it with code 1000. All instances share one lazily
 * built client with a 20-second ping.
 */
package com.renmerel.phoneclone.screen

import com.renmerel.phoneclone.BuildConfigLite
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/** One WebSocket to the relay live room. */
class LiveSocket(
    relay: String, sid: String, ticket: String,
    private val onBinary: (ByteArray) -> Unit,
    private val onText: (String) -> Unit,
    private val onClosed: (String) -> Unit
) {
    private val ws: WebSocket

    init {
        // A trailing slash is trimmed before the path is appended. Any scheme other than https is
        // left unchanged, so it fails the require below.
        val wsUrl = relay.trimEnd('/').replaceFirst("https://", "wss://") + "/v2/live/$sid/ws"
        require(wsUrl.startsWith("wss://"))
        ws = http.newWebSocket(
            Request.Builder().url(wsUrl)
                .header("Authorization", "Bearer $ticket")
                .header("User-Agent", "Phone-Clone-App/${BuildConfigLite.VERSION}")
                .build(),
            object : WebSocketListener() {
                override fun onMessage(ws: WebSocket, bytes: ByteString) =
                    onBinary(bytes.toByteArray())

                override fun onMessage(ws: WebSocket, text: String) {
                    // Text "pong" is dropped here; every other text message goes to onText.
                    if (text != "pong") onText(text)
                }

                override fun onClosed(ws: WebSocket, code: Int, reason: String) =
                    this@LiveSocket.onClosed("closed $code $reason")

                override fun onFailure(ws: WebSocket, t: Throwable, resp: Response?) =
                    this@LiveSocket.onClosed("failed ${resp?.code ?: -1}")
            }
        )
    }

    fun send(b: ByteArray): Boolean = ws.send(b.toByteString())

    fun text(s: String): Boolean = ws.send(s)

    /**
     * Bytes that are queued to send but not yet transmitted, as OkHttp's queueSize reports them.
     */
    fun queued(): Long = ws.queueSize()

    fun close() {
        runCatching { ws.close(1000, "done") }
    }

    companion object {
        private val http by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS) // websocket: no read timeout
                .pingInterval(20, TimeUnit.SECONDS)
                .build()
        }
    }
}
