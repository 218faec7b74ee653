/*
 * Keeps this device's link state in one SQLite database in device-protected storage, reached
 * through a single process-wide instance from get(ctx). Key/value facts in kv sit beside tables
 * for this device's prekeys, linked computers, helpers, links it helps, a queue of sealed
 * envelopes and a hashed send log. Objects are sealed with LinkCrypto2 when they are queued: the
 * peer's counter_out is read, raised once per item and written back in the same transaction as the
 * outbox rows. A sender reads the queue with outboxHead and deletes rows with sent, and removing a
 * peer also drops its queued rows. Sends are logged only as hashes and states, and later counted
 * by time and recipient.
 */
package com.renmerel.phoneclone

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.security.PrivateKey
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import org.json.JSONObject

/**
 * Persistent link state for this device: key/value facts, prekeys, linked computers,
 * helpers, helped links, the outbox and the send log. The database sits in
 * device-protected storage.
 */
class LinkStore private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx.createDeviceProtectedStorageContext(), "link.db", null, 3) {

    /**
     * Double-checked locking: the volatile field is read without a lock first, then checked again
     * inside synchronized, so only one helper is ever built. Storing the application context keeps
     * the singleton from holding a shorter-lived context.
     */
    companion object {
        @Volatile private var one: LinkStore? = null
        fun get(ctx: Context): LinkStore =
            one ?: synchronized(this) { one ?: LinkStore(ctx.applicationContext).also { one = it } }
    }

    /**
     * Builds the version 1 and 2 tables, then runs createV3. A fresh install therefore ends with
     * the same schema as an upgraded one, including the outbox link column.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE kv (k TEXT PRIMARY KEY, v TEXT NOT NULL)")
        db.execSQL(
            "CREATE TABLE prekeys (id INTEGER PRIMARY KEY, pub BLOB NOT NULL, priv BLOB NOT NULL, " +
                "made INTEGER NOT NULL, retired INTEGER)"
        )
        // The counters and the four cur_ columns default to 0, so addComputer may leave them out.
        // Cursor map keys become column names as cur_<key>, so only the keys sms, mms, part and
        // calls match a column.
        db.execSQL(
            """CREATE TABLE computers (dev TEXT PRIMARY KEY, name TEXT NOT NULL, id_pub BLOB NOT NULL,
            prekey_id INTEGER NOT NULL, prekey_pub BLOB NOT NULL, prekey_fetched INTEGER NOT NULL,
            whose TEXT NOT NULL, switches TEXT NOT NULL, limits TEXT NOT NULL, read_only INTEGER NOT NULL, paused INTEGER NOT NULL DEFAULT 0,
            added INTEGER NOT NULL, counter_out INTEGER NOT NULL DEFAULT 0, counter_in INTEGER NOT NULL DEFAULT 0,
            cur_sms INTEGER NOT NULL DEFAULT 0, cur_mms INTEGER NOT NULL DEFAULT 0, cur_part INTEGER NOT NULL DEFAULT 0, cur_calls INTEGER NOT NULL DEFAULT 0)"""
        )
        // seq grows with every insert, so ordering by seq gives queue order. outboxHead and the
        // deletes all rely on it.
        db.execSQL("CREATE TABLE outbox (seq INTEGER PRIMARY KEY AUTOINCREMENT, dev TEXT NOT NULL, env BLOB NOT NULL, made INTEGER NOT NULL)")
        // The table has no declared key. setSendState addresses rows by SQLite's implicit rowid,
        // which logSend returns.
        db.execSQL("CREATE TABLE sendlog (at INTEGER NOT NULL, dev TEXT NOT NULL, to_hash TEXT NOT NULL, text_hash TEXT NOT NULL, state TEXT NOT NULL, attempt TEXT NOT NULL)")
        createV3(db)
    }

    /**
     * Repeat runs change nothing, because of IF NOT EXISTS and the swallowed ALTER failure. Both
     * onCreate and onUpgrade can therefore call it.
     */
    private fun createV3(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS helpers (dev TEXT PRIMARY KEY, name TEXT NOT NULL, id_pub BLOB NOT NULL, prekey_id INTEGER NOT NULL,
            prekey_pub BLOB NOT NULL, prekey_fetched INTEGER NOT NULL, added INTEGER NOT NULL, counter_out INTEGER NOT NULL DEFAULT 0,
            counter_in INTEGER NOT NULL DEFAULT 0, alerts TEXT NOT NULL, model TEXT)"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS helping (link_id TEXT PRIMARY KEY, relay TEXT NOT NULL, tok TEXT NOT NULL, phone_dev TEXT NOT NULL,
            phone_id_pub BLOB NOT NULL, phone_prekey_id INTEGER NOT NULL, phone_prekey_pub BLOB NOT NULL, prekey_fetched INTEGER NOT NULL,
            owner_name TEXT NOT NULL, added INTEGER NOT NULL, counter_out INTEGER NOT NULL DEFAULT 0, counter_in INTEGER NOT NULL DEFAULT 0,
            mail_after INTEGER NOT NULL DEFAULT 0, last_alert INTEGER)"""
        )
        /* outbox rows for a helped link carry its link id; all other items keep NULL.
           The ALTER fails harmlessly when the column already exists. */
        runCatching { db.execSQL("ALTER TABLE outbox ADD COLUMN link TEXT") }
    }

    /**
     * A database older than version 2 is wiped and rebuilt, which loses every link. For example,
     * version 1 drops all seven tables and then runs onCreate. Version 2 keeps its data and only
     * gains the v3 tables and the outbox column.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            listOf("kv", "outbox", "prekeys", "computers", "sendlog", "helpers", "helping").forEach {
                db.execSQL("DROP TABLE IF EXISTS $it")
            }
            onCreate(db); return
        }
        createV3(db)   // adds the v3 tables and the outbox link column
    }

    // ---- kv ----------------------------------------------------------------
    fun get(k: String): String? =
        readableDatabase.rawQuery("SELECT v FROM kv WHERE k = ?", arrayOf(k)).use { if (it.moveToFirst()) it.getString(0) else null }
    /**
     * CONFLICT_REPLACE makes this an upsert: a second put under the same key replaces the stored
     * value.
     */
    fun put(k: String, v: String) {
        writableDatabase.insertWithOnConflict(
            "kv", null, ContentValues().apply { put("k", k); put("v", v) },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }
    /**
     * Removing a key that is not stored deletes nothing and raises no error.
     */
    fun remove(k: String) { writableDatabase.delete("kv", "k = ?", arrayOf(k)) }

    /**
     * These properties query kv on every access. Nothing is cached, so a put is visible on the
     * next read.
     */
    val linkIdHex: String? get() = get("linkId")
    val relay: String? get() = get("relay")
    val token: String? get() = get("tok")
    /**
     * Unset means "ok". addComputer writes "readonly" for a read-only link.
     */
    val state: String get() = get("state") ?: "ok"
    /**
     * A stored linkId alone is not enough: at least one computer or helper row must also exist.
     * Each evaluation runs up to three queries.
     */
    val linked: Boolean get() = linkIdHex != null && (computers().isNotEmpty() || helpers().isNotEmpty())
    // A device that only helps other links has no linkId of its own but is still active.
    val active: Boolean get() = linked || helping().isNotEmpty()

    // ---- computers ----------------------------------------------------------
    class Computer(
        val dev: String,
        val name: String,
        val idPub: ByteArray,
        val prekeyId: Long,
        val prekeyPub: ByteArray,
        val prekeyFetched: Long,
        val whose: String,
        val switches: JSONObject,
        val limits: JSONObject,
        val readOnly: Boolean,
        val paused: Boolean,
        val added: Long,
        val counterOut: Long,
        val counterIn: Long,
        val cursors: Map<String, Long>,   // per sms/mms/part/calls high-water
        val ownerSending: Boolean = false
    ) {
        // dev is kept as hex text and decoded on every access.
        val devBytes: ByteArray get() = LinkCrypto.unhex(dev)
        // optString returns an empty string for a missing key, so an absent "codes" switch counts
        // as not never-save.
        val codesNeverSaved: Boolean get() = switches.optString("codes") == "never-save"
        // Read-only always wins over the switch and the owner flag. For example, readOnly true
        // with ownerSending true still gives false.
        val sendingOn: Boolean get() = (switches.optString("sending") == "on" || ownerSending) && !readOnly
    }

    /**
     * Rows come out oldest first by added. Each row costs one extra kv lookup for
     * ownerSending:<dev>, so N computers take N+1 queries. Malformed switches or limits text makes
     * JSONObject throw.
     */
    fun computers(): List<Computer> {
        val out = mutableListOf<Computer>()
        readableDatabase.rawQuery("SELECT * FROM computers ORDER BY added", null).use { c ->
            while (c.moveToNext()) out += Computer(
                dev = c.s("dev"), name = c.s("name"), idPub = c.b("id_pub"),
                prekeyId = c.l("prekey_id"), prekeyPub = c.b("prekey_pub"), prekeyFetched = c.l("prekey_fetched"),
                whose = c.s("whose"), switches = JSONObject(c.s("switches")), limits = JSONObject(c.s("limits")),
                readOnly = c.l("read_only") != 0L, paused = c.l("paused") != 0L, added = c.l("added"),
                counterOut = c.l("counter_out"), counterIn = c.l("counter_in"),
                cursors = mapOf("sms" to c.l("cur_sms"), "mms" to c.l("cur_mms"),
                    "part" to c.l("cur_part"), "calls" to c.l("cur_calls")),
                ownerSending = get("ownerSending:${c.s("dev")}") == "1"
            )
        }
        return out
    }
    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for an unknown column name, so a typo
     * fails loudly instead of reading the wrong column.
     */
    private fun Cursor.s(col: String) = getString(getColumnIndexOrThrow(col))
    private fun Cursor.l(col: String) = getLong(getColumnIndexOrThrow(col))
    private fun Cursor.b(col: String) = getBlob(getColumnIndexOrThrow(col))
    /**
     * Loads every computer row and filters in memory. Returns null for an unknown dev.
     */
    fun computer(dev: String) = computers().find { it.dev == dev }

    /** Stores the link facts, the owner's consent and the computer row in one transaction. */
    fun addComputer(
        linkIdHex: String, relay: String, tok: String, dev: String, name: String,
        idPub: ByteArray, prekeyId: Long, prekeyPub: ByteArray, whose: String,
        switches: JSONObject, limits: JSONObject, readOnly: Boolean,
        cursors: Map<String, Long>, consent: JSONObject
    ) {
        // put uses the same database object on the same thread, so the kv writes join this
        // transaction. If insertOrThrow fails on a duplicate dev, endTransaction runs without
        // success and the linkId, relay, tok, state and consent writes roll back too.
        val db = writableDatabase
        db.beginTransaction()
        try {
            put("linkId", linkIdHex); put("relay", relay); put("tok", tok)
            // Only a read-only link writes state. A writable link leaves any stored state as it
            // was.
            if (readOnly) put("state", "readonly")
            put("consent:$dev", consent.toString())
            db.insertOrThrow("computers", null, ContentValues().apply {
                put("dev", dev); put("name", name); put("id_pub", idPub)
                // prekey_fetched and added both take the current time. paused and the counters
                // take their column defaults of 0.
                put("prekey_id", prekeyId); put("prekey_pub", prekeyPub); put("prekey_fetched", System.currentTimeMillis())
                put("whose", whose); put("switches", switches.toString()); put("limits", limits.toString())
                put("read_only", if (readOnly) 1 else 0); put("added", System.currentTimeMillis())
                cursors.forEach { (k, v) -> put("cur_$k", v) }
            })
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** Removes the computer row, its queued outbox items and its per-device
     *  key/value settings in one transaction. */
    fun removeComputer(dev: String) {
        // The kv removals go through the same connection, so the row, its queue and its settings
        // disappear together or not at all.
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("computers", "dev = ?", arrayOf(dev))
            db.delete("outbox", "dev = ?", arrayOf(dev))
            // Each key is prefix plus dev, for example "quiet:" followed by the hex device id.
            listOf("consent:", "pausedByOwner:", "ownerSending:", "quiet:", "copied:")
                .forEach { remove(it + dev) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Runs without a transaction. Pausing deletes every queued row for this dev, tagged with a
     * link or not. Unpausing leaves the queue alone. Given cursors are stored in the same update.
     */
    fun setPaused(dev: String, paused: Boolean, cursors: Map<String, Long>? = null) {
        val db = writableDatabase
        db.update("computers", ContentValues().apply {
            put("paused", if (paused) 1 else 0)
            cursors?.forEach { (k, v) -> put("cur_$k", v) }
        }, "dev = ?", arrayOf(dev))
        if (paused) db.delete("outbox", "dev = ?", arrayOf(dev)) // stop sending currently-queued rows
    }

    /**
     * A null limits keeps the stored limits and replaces only the switches.
     */
    fun setSwitches(dev: String, switches: JSONObject, limits: JSONObject?) {
        writableDatabase.update("computers", ContentValues().apply {
            put("switches", switches.toString())
            if (limits != null) put("limits", limits.toString())
        }, "dev = ?", arrayOf(dev))
    }

    /**
     * Replaces the peer's prekey and stamps the fetch time, so later enqueue calls seal to the new
     * key.
     */
    fun setPeerPrekey(dev: String, id: Long, pub: ByteArray) {
        writableDatabase.update("computers", ContentValues().apply {
            put("prekey_id", id); put("prekey_pub", pub); put("prekey_fetched", System.currentTimeMillis())
        }, "dev = ?", arrayOf(dev))
    }
    /**
     * Changes only prekey_fetched and leaves the id and key as they are.
     */
    fun touchPeerPrekey(dev: String) {
        writableDatabase.update("computers", ContentValues().apply { put("prekey_fetched", System.currentTimeMillis()) },
            "dev = ?", arrayOf(dev))
    }
    /**
     * Overwrites counter_in with v. There is no comparison with the stored value.
     */
    fun setCounterIn(dev: String, v: Long) {
        writableDatabase.update("computers", ContentValues().apply { put("counter_in", v) },
            "dev = ?", arrayOf(dev))
    }

    /**
     * The keep decision is read before the transaction begins.
     */
    fun forgetAll() {
        val db = writableDatabase
        // When this device helps other links, the helping rows, their kv entries
        // and the prekeys are kept.
        val keepDevice = helping().isNotEmpty()
        db.beginTransaction()
        try {
            // Rows tagged with a link id survive, as the inline note says. Untagged rows for
            // computers and helpers are all removed.
            db.delete("outbox", "link IS NULL", null)   // items of helped links stay queued
            listOf("computers", "sendlog", "helpers").forEach { db.delete(it, null, null) }
            // In the keep branch, linkId, relay, tok, state and per-device keys are still deleted,
            // so linked becomes false while active can stay true.
            if (keepDevice) db.delete("kv", "k NOT LIKE 'helping:%'", null)
            else { db.delete("kv", null, null); db.delete("prekeys", null, null) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // ---- helpers this device keeps -------------------------------------------
    class Helper(
        val dev: String,
        val name: String,
        val idPub: ByteArray,
        val prekeyId: Long,
        val prekeyPub: ByteArray,
        val prekeyFetched: Long,
        val added: Long,
        val counterOut: Long,
        val counterIn: Long,
        val alerts: JSONObject,     // {scam, quiet} switch state
        val model: String
    ) {
        /**
         * dev is stored as hex text and decoded on each access.
         */
        val devBytes: ByteArray get() = LinkCrypto.unhex(dev)
    }

    /**
     * Unlike computers(), unreadable alerts text falls back to an empty JSONObject instead of
     * throwing. A null model becomes an empty string.
     */
    fun helpers(): List<Helper> {
        val out = mutableListOf<Helper>()
        readableDatabase.rawQuery("SELECT * FROM helpers ORDER BY added", null).use { c ->
            while (c.moveToNext()) out += Helper(
                dev = c.s("dev") ?: "", name = c.s("name") ?: "", idPub = c.b("id_pub"),
                prekeyId = c.l("prekey_id"), prekeyPub = c.b("prekey_pub"),
                prekeyFetched = c.l("prekey_fetched"), added = c.l("added"),
                counterOut = c.l("counter_out"), counterIn = c.l("counter_in"),
                alerts = runCatching { JSONObject(c.s("alerts") ?: "") }.getOrDefault(JSONObject()),
                model = c.s("model") ?: ""
            )
        }
        return out
    }
    fun helper(dev: String) = helpers().find { it.dev == dev }

    /**
     * insertOrThrow throws for a dev already present, so adding a helper twice fails instead of
     * resetting its counters.
     */
    fun addHelper(dev: String, name: String, idPub: ByteArray, prekeyId: Long, prekeyPub: ByteArray, model: String) {
        writableDatabase.insertOrThrow("helpers", null, ContentValues().apply {
            put("dev", dev); put("name", name); put("id_pub", idPub)
            put("prekey_id", prekeyId); put("prekey_pub", prekeyPub); put("prekey_fetched", System.currentTimeMillis())
            put("added", System.currentTimeMillis()); put("model", model)
            // scam and quiet alerts both start switched on
            put("alerts", JSONObject().put("scam", true).put("quiet", true).toString())
        })
    }

    /**
     * The two deletes run without a transaction. Only untagged rows go, so helped-link items
     * addressed to the same dev stay queued.
     */
    fun removeHelper(dev: String) {
        writableDatabase.delete("helpers", "dev = ?", arrayOf(dev))
        writableDatabase.delete("outbox", "dev = ? AND link IS NULL", arrayOf(dev))
    }
    /**
     * Replaces the whole alerts object, so a caller must pass both scam and quiet to keep both.
     */
    fun setHelperAlerts(dev: String, alerts: JSONObject) {
        writableDatabase.update("helpers", ContentValues().apply { put("alerts", alerts.toString()) },
            "dev = ?", arrayOf(dev))
    }
    /**
     * Mirrors setPeerPrekey for helper rows, stamping the fetch time as well.
     */
    fun setHelperPrekey(dev: String, id: Long, pub: ByteArray) {
        writableDatabase.update("helpers", ContentValues().apply {
            put("prekey_id", id); put("prekey_pub", pub); put("prekey_fetched", System.currentTimeMillis())
        }, "dev = ?", arrayOf(dev))
    }
    /**
     * Overwrites counter_in directly, as setCounterIn does for computers.
     */
    fun setHelperCounterIn(dev: String, v: Long) {
        writableDatabase.update("helpers", ContentValues().apply { put("counter_in", v) },
            "dev = ?", arrayOf(dev))
    }

    // ---- links this device helps ---------------------------------------------
    class Helping(
        val linkId: String,
        val relay: String,
        val tok: String,
        val phoneDev: String,
        val phoneIdPub: ByteArray,
        val phonePrekeyId: Long,
        val phonePrekeyPub: ByteArray,
        val prekeyFetched: Long,
        val ownerName: String,
        val added: Long,
        val counterOut: Long,
        val counterIn: Long,
        val mailAfter: Long,
        val lastAlert: Long
    )

    /**
     * Rows come out oldest first by added. Null text columns become empty strings.
     */
    fun helping(): List<Helping> = readableDatabase.rawQuery("SELECT * FROM helping ORDER BY added", null).use { c ->
        buildList { while (c.moveToNext()) add(Helping(
            c.s("link_id") ?: "", c.s("relay") ?: "", c.s("tok") ?: "", c.s("phone_dev") ?: "", c.b("phone_id_pub"),
            c.l("phone_prekey_id"), c.b("phone_prekey_pub"), c.l("prekey_fetched"),
            c.s("owner_name") ?: "", c.l("added"), c.l("counter_out"), c.l("counter_in"),
            c.l("mail_after"), c.l("last_alert")
        )) }
    }

    /**
     * CONFLICT_REPLACE deletes and reinserts the row, so re-adding the same link id resets
     * counter_out, counter_in, mail_after and last_alert to their defaults.
     */
    fun addHelping(
        linkId: String, relay: String, tok: String, phoneDev: String,
        phoneIdPub: ByteArray, prekeyId: Long, prekeyPub: ByteArray, ownerName: String
    ) {
        writableDatabase.insertWithOnConflict("helping", null, ContentValues().apply {
            put("link_id", linkId); put("relay", relay); put("tok", tok); put("phone_dev", phoneDev)
            put("phone_id_pub", phoneIdPub); put("phone_prekey_id", prekeyId)
            put("phone_prekey_pub", prekeyPub); put("prekey_fetched", System.currentTimeMillis())
            put("owner_name", ownerName); put("added", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * The row delete and the queue delete run as two separate statements, not one transaction.
     */
    fun removeHelping(linkId: String) {
        writableDatabase.delete("helping", "link_id = ?", arrayOf(linkId))
        // items still queued for this link are dropped with it
        writableDatabase.delete("outbox", "link = ?", arrayOf(linkId))
    }

    /**
     * counter_in is written only when a value is given. mail_after is always replaced.
     */
    fun setHelpingMail(linkId: String, after: Long, counterIn: Long?) {
        writableDatabase.update("helping", ContentValues().apply {
            put("mail_after", after); counterIn?.let { put("counter_in", it) }
        }, "link_id = ?", arrayOf(linkId))
    }
    /**
     * Records the time of the latest alert for this link, replacing any earlier value.
     */
    fun setHelpingAlert(linkId: String, at: Long) {
        writableDatabase.update("helping", ContentValues().apply { put("last_alert", at) },
            "link_id = ?", arrayOf(linkId))
    }
    /**
     * Replaces the far phone's prekey and stamps the fetch time, as setPeerPrekey does for
     * computers.
     */
    fun setHelpingPrekey(linkId: String, id: Long, pub: ByteArray) {
        writableDatabase.update("helping", ContentValues().apply {
            put("phone_prekey_id", id); put("phone_prekey_pub", pub); put("prekey_fetched", System.currentTimeMillis())
        }, "link_id = ?", arrayOf(linkId))
    }

    /** Seal objects for the phone at the far end of a helped link and queue them
     *  in one transaction, tagged with the link id; the link's outgoing counter
     *  advances by one per object. */
    fun enqueueToOwner(linkId: String, items: List<Item>) {
        // An unknown link id returns without queuing anything. The prekey and identity values come
        // from this row, read before the transaction.
        val link = helping().find { it.linkId == linkId } ?: return
        val dev = Keys.devId(); val myPub = Keys.identityPub(); val sign = Keys.signer()
        writableDatabase.beginTransaction()
        try {
            // counter_out is re-read inside the transaction, so two callers never seal the same
            // counter. The final value is written back in the same commit as the rows.
            var counter = writableDatabase.rawQuery("SELECT counter_out FROM helping WHERE link_id = ?", arrayOf(linkId))
                .use { it.moveToFirst(); it.getLong(0) }
            // Example: counter_out 7 and three items seal with counters 8, 9 and 10, and 10 is
            // written back.
            items.forEach { item ->
                counter += 1
                // DOWN marks the direction opposite to enqueue's UP. The sender is this device's
                // id and the recipient is the helped link's phone device.
                val env = LinkCrypto2.seal(LinkCrypto2.DOWN, item.format, LinkCrypto.unhex(linkId), dev, LinkCrypto.unhex(link.phoneDev),
                    counter, link.phonePrekeyId, link.phonePrekeyPub, myPub, link.phoneIdPub,
                    item.plain, sign)
                // The link tag keeps the row through forgetAll and removeHelper. removeHelping
                // drops it.
                writableDatabase.insertOrThrow("outbox", null, ContentValues().apply {
                    put("dev", link.phoneDev); put("env", env); put("made", System.currentTimeMillis()); put("link", linkId)
                })
            }
            // This write also runs with an empty item list, storing the unchanged counter.
            writableDatabase.update("helping", ContentValues().apply { put("counter_out", counter) },
                "link_id = ?", arrayOf(linkId))
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
    }

    // ---- prekeys ------------------------------------------------------------
    class Prekey(val id: Long, val pub: ByteArray, val made: Long)

    /**
     * The active prekey is the unretired row with the highest id. Returns null when the table is
     * empty or every row is retired.
     */
    fun currentPrekey(): Prekey? = readableDatabase.rawQuery(
        "SELECT id, pub, made FROM prekeys WHERE retired IS NULL ORDER BY id DESC LIMIT 1", null
    ).use { if (it.moveToFirst()) Prekey(it.getLong(0), it.getBlob(1), it.getLong(2)) else null }

    /**
     * Retired rows still match until newPrekey deletes them, so their private halves stay
     * retrievable for that window. An unknown id gives null.
     */
    fun prekeyPrivate(id: Long): PrivateKey? = readableDatabase.rawQuery(
        "SELECT priv FROM prekeys WHERE id = ?", arrayOf(id.toString())
    ).use { if (it.moveToFirst()) LinkCrypto2.privFromD(Keys.unwrap(it.getBlob(0))) else null }

    /**
     * Creates an ECDH pair, retires the previous active prekey, prunes old retired rows and stores
     * the new one, all in one transaction.
     */
    fun newPrekey(): Prekey {
        val kp = LinkCrypto2.newEcdh()
        // private scalar as exactly 32 big-endian bytes
        val d = (kp.private as ECPrivateKey).s.toByteArray()
        // BigInteger.toByteArray is minimal two's complement. A 33-byte result with a leading sign
        // byte loses its first byte, and a 31-byte result gains one leading zero.
        val priv = if (d.size > 32) d.copyOfRange(d.size - 32, d.size) else ByteArray(32 - d.size) + d
        val pub = LinkCrypto2.xy(kp.public as ECPublicKey)
        val made = System.currentTimeMillis()
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The first id is 1 on an empty table. Ids keep rising because the row just retired is
            // never inside the deletion window.
            val id = db.rawQuery("SELECT coalesce(max(id), 0) + 1 FROM prekeys", null)
                .use { it.moveToFirst(); it.getLong(0) }
            // Every active row is retired with the same timestamp as the new key's made value.
            db.execSQL("UPDATE prekeys SET retired = ? WHERE retired IS NULL", arrayOf(made))
            // prekeys retired more than 21 days ago are deleted
            db.delete("prekeys", "retired IS NOT NULL AND retired < ?", arrayOf((made - 21L * 86_400_000).toString()))
            db.insertOrThrow("prekeys", null, ContentValues().apply {
                put("id", id); put("pub", pub); put("priv", Keys.wrap(priv)); put("made", made)
            })
            db.setTransactionSuccessful()
            // The return runs after setTransactionSuccessful, so the finally block commits before
            // the value reaches the caller.
            return Prekey(id, pub, made)
        } finally { db.endTransaction() }
    }

    /** Public form of a prekey, signed with this device's identity. */
    fun prekeyPublic(p: Prekey): JSONObject {
        // Signs prekeySigData over this device's id, the prekey id and the raw public bytes. The
        // key and signature go out as hex and made as milliseconds.
        val dev = Keys.devId()
        return JSONObject()
            .put("id", p.id).put("pub", LinkCrypto.hex(p.pub))
            .put("sig", LinkCrypto.hex(Keys.signer()(LinkCrypto2.prekeySigData(dev, p.id, p.pub))))
            .put("made", p.made)
    }

    // ---- outbox ---------------------------------------------------------------
    class Item(val format: Byte, val plain: ByteArray) {
        /**
         * JSON text goes in as UTF-8 bytes with format JSON.
         */
        companion object { fun json(s: String) = Item(LinkCrypto2.JSON, s.toByteArray(Charsets.UTF_8)) }
    }

    /**
     * Seal items for a computer or helper and queue them in ONE transaction: counter
     * allocation, outbox rows and the cursor/counter update commit together or
     * not at all.
     * [table]/[cursor] update a computer's per-category high-water in the same step.
     */
    fun enqueue(dev: String, items: List<Item>, table: String? = null, cursor: Long? = null) {
        // A call with no items and no cursor does nothing. A cursor alone still runs the
        // transaction to store it.
        if (items.isEmpty() && cursor == null) return
        val cPeer = computer(dev)
        // When a dev appears in both tables, the computer row wins and the helpers table is not
        // read.
        val hPeer = if (cPeer == null) helper(dev) else null
        if (cPeer == null && hPeer == null) return
        val row = if (cPeer != null) "computers" else "helpers"
        val toBytes = LinkCrypto.unhex(dev)
        // Past the check above, exactly one of cPeer and hPeer is non-null, so the fallback branch
        // reads the helper.
        val prekeyId = cPeer?.prekeyId ?: hPeer!!.prekeyId
        val prekeyPub = cPeer?.prekeyPub ?: hPeer!!.prekeyPub
        val theirPub = cPeer?.idPub ?: hPeer!!.idPub
        // Without a stored linkId the call returns silently, even when the peer row exists.
        val linkBytes = LinkCrypto.unhex(linkIdHex ?: return)
        // sealed from this device's id and identity key
        val myDev = Keys.devId(); val myPub = Keys.identityPub(); val sign = Keys.signer()
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The counter is read inside the transaction, so the sealed counters and the rows
            // commit together. Example: counter_out 4 and two items seal with 5 and 6, and 6 is
            // stored.
            var counter = db.rawQuery("SELECT counter_out FROM $row WHERE dev = ?", arrayOf(dev))
                .use { it.moveToFirst(); it.getLong(0) }
            items.forEach { item ->
                counter += 1
                // UP marks the direction. The stored link id goes in for computers and helpers
                // alike.
                val env = LinkCrypto2.seal(LinkCrypto2.UP, item.format, linkBytes, myDev, toBytes, counter, prekeyId,
                    prekeyPub, myPub, theirPub, item.plain, sign)
                db.insertOrThrow("outbox", null, ContentValues().apply {
                    put("dev", dev); put("env", env); put("made", System.currentTimeMillis())
                })
            }
            // Cursors apply only to computers. For example, table "sms" and cursor 120 set cur_sms
            // to 120. For a helper, table and cursor are ignored.
            db.update(row, ContentValues().apply {
                put("counter_out", counter)
                if (cPeer != null && table != null && cursor != null) put("cur_$table", cursor)
            }, "dev = ?", arrayOf(dev))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * link is null for computer and helper items and holds the link id for helped-link items.
     */
    class Out(val seq: Long, val dev: String, val env: ByteArray, val link: String?)

    /**
     * Returns up to limit rows, oldest first. Rows stay until sent(seq) deletes them, so a second
     * read returns the same head.
     */
    fun outboxHead(limit: Int): List<Out> {
        val out = mutableListOf<Out>()
        readableDatabase.rawQuery("SELECT seq, dev, env, link FROM outbox ORDER BY seq LIMIT $limit", null)
            .use { while (it.moveToNext()) out += Out(it.getLong(0), it.getString(1), it.getBlob(2), it.getString(3)) }
        return out
    }
    /**
     * Counts every queued row, tagged or not.
     */
    fun outboxCount(): Long = readableDatabase.rawQuery("SELECT count(*) FROM outbox", null)
        .use { it.moveToFirst(); it.getLong(0) }
    /**
     * Deleting an unknown seq does nothing.
     */
    fun sent(seq: Long) { writableDatabase.delete("outbox", "seq = ?", arrayOf(seq.toString())) }

    // ---- send log (hashes and states only; entries older than 30 days are dropped) ----
    fun logSend(dev: String, toHash: String, textHash: String, state: String, attempt: String): Long {
        // Each call first prunes entries older than 30 days (2,592,000,000 ms). It returns the new
        // rowid, or -1 when insert fails.
        writableDatabase.delete("sendlog", "at < ?", arrayOf((System.currentTimeMillis() - 30L * 86_400_000).toString()))
        return writableDatabase.insert("sendlog", null, ContentValues().apply {
            put("at", System.currentTimeMillis()); put("dev", dev); put("to_hash", toHash); put("text_hash", textHash)
            put("state", state); put("attempt", attempt)
        })
    }
    /**
     * Addresses the entry by the rowid that logSend returned.
     */
    fun setSendState(row: Long, state: String) {
        writableDatabase.update("sendlog", ContentValues().apply { put("state", state) }, "rowid = ?", arrayOf(row.toString()))
    }
    /**
     * Only 'sent' and 'sending' entries count. Passing toHash adds a second bound argument that
     * limits the count to one recipient.
     */
    fun sendsSince(ms: Long, toHash: String? = null): Int = readableDatabase.rawQuery(
        "SELECT count(*) FROM sendlog WHERE at >= ? AND state IN ('sent','sending')" +
            (if (toHash != null) " AND to_hash = ?" else ""),
        if (toHash != null) arrayOf(ms.toString(), toHash) else arrayOf(ms.toString())
    ).use { it.moveToFirst(); it.getInt(0) }
    /** The device of the latest send since [ms] of identical content to the same number, if any. */
    fun recentSame(ms: Long, toHash: String, textHash: String): String? = readableDatabase.rawQuery(
        "SELECT dev FROM sendlog WHERE at >= ? AND to_hash = ? AND text_hash = ? AND state IN ('sent','sending') ORDER BY at DESC LIMIT 1",
        arrayOf(ms.toString(), toHash, textHash)
    ).use { if (it.moveToFirst()) it.getString(0) else null }
    /**
     * 7 × 86,400,000 = 604,800,000 ms, counted across all recipients.
     */
    fun sendsLastWeek(): Int = sendsSince(System.currentTimeMillis() - 7L * 86_400_000)
}
