/*
 * Runs one sync pass over every link where this device acts as a helper, then delivers whatever is
 * queued. For each link it may swap prekeys with the relay. It then pulls the owner's mail past
 * the saved sequence and opens each envelope against the phone's identity key and the inbound
 * counter. JSON messages go to HelperHandler, and the new sequence and counter are acknowledged
 * and saved together. A 401 or 410 from the relay drops that link and ends its round. Each link
 * runs inside runCatching, so one failing link stops neither the others nor the final flush.
 */
package com.renmerel.phoneclone

import android.content.Context
import android.util.Base64
import android.util.Log
import org.json.JSONObject

/** One sync round for every link we help on: refresh prekeys, read the owner's mail, flush the outbox. */
object HelperSync {
    fun run(ctx: Context) {
        val store = LinkStore.get(ctx)
        val helping = store.helping()
        if (helping.isEmpty()) return
        val dev = Keys.devId()
        val devHex = LinkCrypto.hex(dev)
        val idPub = Keys.identityPub()
        // One prekey serves every link in this round, and a new one is made only when the store
        // holds no current prekey.
        val prekey = store.currentPrekey() ?: store.newPrekey()
        for (hp in helping) runCatching {
            // publish our prekey and fetch the phone's at most once an hour
            val rotated = store.get("helping:${hp.linkId}:pre")?.toLongOrNull() ?: 0L
            // A missing or unreadable timestamp reads as 0, so a link's first round always
            // publishes and fetches.
            if (System.currentTimeMillis() - rotated > 60L * 60_000L) {
                RelayClient.putPrekey(hp.relay, hp.linkId, hp.tok, devHex, store.prekeyPublic(prekey))
                val got = RelayClient.getPrekey(hp.relay, hp.linkId, hp.tok, hp.phoneDev)
                val pk = got.json
                if (got.code == 401 || got.code == 410) { store.removeHelping(hp.linkId); return@runCatching }
                if (got.ok && pk != null) {
                    val pid = pk.optLong("id")
                    val pub = runCatching { LinkCrypto.unhex(pk.getString("pub")) }.getOrNull()
                    val sig = runCatching { LinkCrypto.unhex(pk.getString("sig")) }.getOrNull()
                    // The phone's prekey is taken only when its id is higher than the one already
                    // held, so an older or repeated prekey is ignored. Its signature over the
                    // phone's device id, the prekey id and the key must also verify under the
                    // phone's identity key.
                    if (pub != null && sig != null && pid > hp.phonePrekeyId) {
                        val data = LinkCrypto2.prekeySigData(LinkCrypto.unhex(hp.phoneDev), pid, pub)
                        if (LinkCrypto2.verify(hp.phoneIdPub, data, sig)) store.setHelpingPrekey(hp.linkId, pid, pub)
                    }
                }
                // The time is saved even when no prekey came back or it was rejected, so the next
                // attempt waits a full hour.
                store.put("helping:${hp.linkId}:pre", System.currentTimeMillis().toString())
            }
            // mail from the owner
            var after = hp.mailAfter
            var counterIn = hp.counterIn
            val mail = RelayClient.mail(hp.relay, hp.linkId, hp.tok, after)
            if (mail.code == 401 || mail.code == 410) { store.removeHelping(hp.linkId); return@runCatching }
            val mb = mail.json ?: return@runCatching
            val arr = mb.getJSONArray("items")
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                // Bad base64 reads as an empty envelope, which does not open.
                val blob = runCatching { Base64.decode(item.getString("b64"), Base64.DEFAULT) }.getOrDefault(ByteArray(0))
                val res = LinkCrypto2.open(
                    blob, LinkCrypto2.UP, LinkCrypto.unhex(hp.linkId),
                    dev, idPub, mapOf(hp.phoneDev to hp.phoneIdPub),
                    { id -> runCatching { store.prekeyPrivate(id) }.getOrNull() },
                    { counterIn }
                )
                val opened = res.opened
                if (opened == null) Log.i("PhoneClone", "helper mail not opened: ${res.reason}")
                if (opened != null && opened.format == LinkCrypto2.JSON) {
                    // The inbound counter advances only on opened mail of format JSON.
                    counterIn = opened.counter
                    val msg = runCatching { JSONObject(opened.text) }.getOrNull()
                    if (msg != null) runCatching { HelperHandler.fromOwner(ctx, store, hp, msg) }
                        .onFailure { Log.w("PhoneClone", "helper mail not handled: $it") }
                }
                // The sequence advances for every item, opened or not, so mail that cannot be read
                // is acknowledged and not fetched again.
                after = item.getLong("seq")
            }
            // If the ack throws, the new sequence and counter are not saved, and the same mail is
            // fetched again next round.
            if (arr.length() > 0) {
                RelayClient.ack(hp.relay, hp.linkId, hp.tok, after)
                store.setHelpingMail(hp.linkId, after, counterIn)
            }
            // remember the phone's last "seen" mark for this link
            val st = RelayClient.call(hp.relay, "GET", "/v2/link/${hp.linkId}/status", hp.tok).json
            // An empty or missing mark stores nothing, so the last saved mark stays.
            st?.optJSONObject("seen")?.optString(hp.phoneDev)?.ifEmpty { null }?.let { store.put("helping:${hp.linkId}:seen", it) }
        }
        // and deliver anything queued
        Outbox.flush(store)
    }
}
