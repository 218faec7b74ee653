package com.renmerel.phoneclone

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** JSON calls to the relay. Network errors are thrown to the caller. */
object RelayClient {
    class Res(val code: Int, val json: JSONObject?) {
        val ok: Boolean get() = code in 200..299
    }

    private val JSON_TYPE = "application/json".toMediaType()

    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun call(relay: String, method: String, path: String, tok: String? = null, body: JSONObject? = null): Res {
        val b = Request.Builder().url(relay.trimEnd('/') + path)
            .header("User-Agent", "Phone-Clone-App/${BuildConfigLite.VERSION}")
        if (tok != null) b.header("Authorization", "Bearer $tok")
        // POST and PUT always carry a body; an empty one is {}.
        val payload = (body ?: if (method == "POST" || method == "PUT") JSONObject() else null)
        b.method(method, payload?.toString()?.toRequestBody(JSON_TYPE))
        http.newCall(b.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            return Res(r.code, runCatching { JSONObject(text) }.getOrNull())
        }
    }

    fun room(relay: String, roomId: String) = call(relay, "GET", "/v2/room/$roomId")

    /** what: answer, confirm, nack or done. */
    fun roomPost(relay: String, roomId: String, what: String, b64: String? = null) =
        call(relay, "POST", "/v2/room/$roomId/$what", null, b64?.let { JSONObject().put("b64", it) })

    fun putPrekey(relay: String, link: String, tok: String, dev: String, prekey: JSONObject) =
        call(relay, "PUT", "/v2/link/$link/prekey/$dev", tok, prekey)

    fun getPrekey(relay: String, link: String, tok: String, dev: String) =
        call(relay, "GET", "/v2/link/$link/prekey/$dev", tok)

    /** Answers {"items":[{"seq":N,"b64":"…"}]} for items after [after]. */
    fun mail(relay: String, link: String, tok: String, after: Long) =
        call(relay, "GET", "/v2/link/$link/mail?after=$after", tok)

    fun ack(relay: String, link: String, tok: String, after: Long) =
        call(relay, "POST", "/v2/link/$link/ack", tok, JSONObject().put("after", after))
}
