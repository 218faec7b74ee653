package com.renmerel.phoneclone

import android.util.Base64
import org.json.JSONObject

/** Delivers queued envelopes to the relay, oldest first. */
object Outbox {
    @Synchronized
    fun flush(store: LinkStore) {
        while (true) {
            val batch = store.outboxHead(50)
            if (batch.isEmpty()) return
            val helping = store.helping()
            for (o in batch) {
                // Items of a helped link go out on that link with its token; all others on our own.
                val hp = o.link?.let { l -> helping.find { it.linkId == l } }
                val relay = if (o.link == null) store.relay else hp?.relay
                val link = o.link ?: store.linkIdHex
                val tok = if (o.link == null) store.token else hp?.tok
                // Stop at the first failure so that the order holds.
                if (relay == null || link == null || tok == null) return
                val ok = runCatching {
                    RelayClient.call(relay, "POST", "/v2/link/$link/mail", tok,
                        JSONObject().put("b64", Base64.encodeToString(o.env, Base64.NO_WRAP))).ok
                }.getOrDefault(false)
                if (!ok) return
                store.sent(o.seq)
            }
        }
    }
}
