package com.renmerel.phoneclone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.util.Base64
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/** One sync round per start: deliver the outbox, read the phone's mail from the computers and
 *  helpers, handle it, and deliver the replies. */
class LinkService : Service() {
    override fun onBind(i: Intent?) = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        // Started from the background: a foreground service while the round runs.
        if (i?.getBooleanExtra("boot", false) == true) {
            val nm = getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel(CHANNEL) == null)
                nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_MIN))
            startForeground(NOTE_ID, Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(getString(R.string.notice_title)).build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        }
        Thread {
            runCatching { sync(this) }.onFailure { Log.w("PhoneClone", "sync failed: ${it.javaClass.simpleName}") }
            // A later start keeps the service for its own round.
            stopSelf(startId)
        }.start()
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "link"
        private const val NOTE_ID = 4201

        fun start(ctx: Context, boot: Boolean = false) {
            val i = Intent(ctx, LinkService::class.java).putExtra("boot", boot)
            if (boot) ctx.startForegroundService(i) else ctx.startService(i)
        }

        /** What the computers get after a helper change. */
        fun status(ctx: Context, store: LinkStore, computer: LinkStore.Computer, kind: String): JSONObject =
            JSONObject().put("t", kind).put("at", System.currentTimeMillis())
                .put("helpers", JSONArray(store.helpers().map { it.name }))

        /** One round; rounds never overlap. */
        @Synchronized
        fun sync(ctx: Context) {
            val store = LinkStore.get(ctx)
            if (!store.linked) return
            Outbox.flush(store)
            val relay = store.relay ?: return
            val link = store.linkIdHex ?: return
            val tok = store.token ?: return
            var after = store.get("mailAfter")?.toLongOrNull() ?: 0L
            val items = RelayClient.mail(relay, link, tok, after).json?.optJSONArray("items") ?: return
            val dev = Keys.devId(); val idPub = Keys.identityPub()
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // Re-read per item: the counters move as mail is handled.
                val computers = store.computers(); val helpers = store.helpers()
                val peers = computers.associate { it.dev to it.idPub } + helpers.associate { it.dev to it.idPub }
                // Bad base64 reads as an empty envelope, which does not open.
                val res = LinkCrypto2.open(runCatching { Base64.decode(item.getString("b64"), Base64.DEFAULT) }.getOrDefault(ByteArray(0)), LinkCrypto2.DOWN,
                    LinkCrypto.unhex(link), dev, idPub, peers,
                    { id -> runCatching { store.prekeyPrivate(id) }.getOrNull() },
                    { s -> computers.find { it.dev == s }?.counterIn ?: helpers.find { it.dev == s }?.counterIn ?: Long.MAX_VALUE })
                val opened = res.opened
                if (opened == null) Log.i("PhoneClone", "mail not opened: ${res.reason}")
                else runCatching {
                    val msg = if (opened.format == LinkCrypto2.JSON) JSONObject(opened.text) else null
                    val c = computers.find { it.dev == opened.senderDevHex }
                    val h = helpers.find { it.dev == opened.senderDevHex }
                    if (c != null) {
                        store.setCounterIn(c.dev, opened.counter)
                        if (msg != null) CommandHandler.fromComputer(ctx, store, c, msg)
                    } else if (h != null) {
                        store.setHelperCounterIn(h.dev, opened.counter)
                        if (msg != null) HelperHandler.fromHelper(ctx, store, h, msg)
                    }
                }.onFailure { Log.w("PhoneClone", "mail not handled: $it") }
                // The cursor moves past every item, opened or not.
                after = item.getLong("seq")
            }
            if (items.length() > 0) {
                runCatching { RelayClient.ack(relay, link, tok, after) }
                store.put("mailAfter", after.toString())
            }
            Outbox.flush(store)
        }
    }
}
