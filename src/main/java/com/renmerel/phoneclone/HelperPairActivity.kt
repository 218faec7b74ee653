/*
 * Runs pairing between an owner phone and a helper phone through a relay room. The owner opens a
 * room keyed from ten random bytes, shows them as a code and polls until a helper answers. The
 * helper reads the owner's sealed hello, answers with its own keys and a token hash, then sends
 * back the six-digit number the owner shows. Both sides build check words from the two identity
 * keys and move on to the number only after a person ticks that the words match. Network work runs
 * on plain threads through bg, each stage change is posted to the main looper and applied through
 * render, and progress is saved under a per-role key so resume can rebuild the pairing after the
 * process dies.
 */
package com.renmerel.phoneclone

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Locale

/**
 * Pairs a helper phone with this device's link: the owner shares a code, both
 * sides compare the check words, then the helper types the number the owner shows.
 */
class HelperPairActivity : Activity() {
    /**
     * Background threads post every screen update through this main-looper handler, and pollOwner
     * schedules its next round on it, so onDestroy can drop whatever is still queued.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Room reads, answers, confirms, nacks, done and the cancel DELETE go to the first allowed
     * relay; only the owner's helper-room and helpers calls use the link's stored relay.
     */
    private val relay = MainActivity.ALLOWED_RELAYS.first()
    private var owner = false
    /**
     * Besides the listed stages, render also handles gone, taken, bad, already and error; onCreate
     * sets the first value from the role.
     */
    private var stage = "" // owner: name, share, words, number, linked. helper: code, opening, consent, answering, words, number, sending, helping
    /**
     * Message shown in bold under the current screen; on the error stage it holds the exception
     * text and is built into the error line instead.
     */
    private var note = ""
    private var helperName = ""
    private var room: LinkCrypto2.Room? = null
    /**
     * Only its SHA-256 hex goes to the relay when the room is made; the plain hex is sent as the
     * proof parameter when the owner backs out.
     */
    private var delSecret = "" // the relay deletes the room only for this secret; kept with the pending state
    private var finished = false
    /**
     * The ten random bytes behind the code; LinkCrypto2.room derives the room id and keys from
     * them, and savePending saves nothing while this is null.
     */
    private var secret: ByteArray? = null
    private var peer: JSONObject? = null // owner: helperHello / helper: ownerHello
    /**
     * Only the owner side sets this six-digit number. It stays empty until a valid helper answer
     * arrives, which is how resume tells share from words.
     */
    private var number = ""
    /**
     * Owner side: the index of the next entry to read from the room's confirms array. It is not
     * saved, so after a restart it starts at 0 and is raised to the room's nack count.
     */
    private var nextConfirm = 0
    private var phrase = ""
    /**
     * Helper side: hex of 32 random bytes. Only its hash goes into the answer, and the plain value
     * is kept by addHelping. In resume an empty value means no answer was posted.
     */
    private var myTok = ""
    /**
     * Helper's count of numbers sent, saved so the limit of three holds across restarts; it also
     * sets the seal counter and the nack count that waitDone compares with.
     */
    private var sentConfirms = 0
    /**
     * Time the person ticked that the words match, or 0 before that; the owner reads confirms only
     * while it is positive, and it is sent in done.
     */
    private var wordsAt = 0L

    /**
     * A helper opened from a link with a valid code skips the saved state and reads the room at
     * once; otherwise a saved pairing is resumed, and failing that the role's first screen is
     * drawn.
     */
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        owner = intent?.getBooleanExtra("owner", false) == true
        stage = if (owner) "name" else "code"
        // The owner never takes a code from the intent; for the helper, the safe calls let either
        // parsing step yield null, which falls through to resume.
        val code = if (owner) null else PairLogic.helperCode(intent?.dataString)
        val bs = code?.let { LinkCrypto2.fromBase32(it) }
        if (bs != null) {
            secret = bs
            openAsHelper()
        } else if (!resume()) render()
    }

    // -- Pending state survives screen rotation and process death ------

    private fun pendingKey() = if (owner) "helperPairOwner" else "helperPairHelper"

    /**
     * Stores the secret as hex with the token, delete secret, names, number, attempt count and
     * words time, stamped with the current time for resume's one-day limit. The stage is not
     * stored; resume works it out from these fields.
     */
    private fun savePending() {
        val bs = secret ?: return
        LinkStore.get(this).put(pendingKey(), JSONObject()
            .put("at", System.currentTimeMillis())
            .put("s", LinkCrypto.hex(bs))
            .put("tok", myTok).put("del", delSecret)
            .put("name", helperName).put("number", number)
            .put("sent", sentConfirms).put("wordsAt", wordsAt).toString())
    }

    private fun clearPending() = LinkStore.get(this).remove(pendingKey())

    /** Reopen a pairing interrupted by rotation or being killed, if it is less
     *  than a day old. Owner side: keep polling the room. Helper side: start
     *  over if no answer was sent yet, otherwise check that the room still
     *  holds our answer. */
    private fun resume(): Boolean {
        // No saved entry, or one that is not valid JSON, returns false so onCreate draws the first
        // screen.
        val raw = LinkStore.get(this).get(pendingKey()) ?: return false
        val p = runCatching { JSONObject(raw) }.getOrNull() ?: return false
        // 24 × 3,600,000 ms is 86,400,000 ms; an entry saved 25 hours ago is 90,000,000 ms old, so
        // it is removed and false is returned.
        if (System.currentTimeMillis() - p.optLong("at") > 24 * 3_600_000L) {
            clearPending(); return false
        }
        secret = LinkCrypto.unhex(p.getString("s"))
        myTok = p.optString("tok")
        delSecret = p.optString("del")
        helperName = p.optString("name")
        number = p.optString("number")
        sentConfirms = p.optInt("sent")
        wordsAt = p.optLong("wordsAt")
        // The room is derived again from the saved secret rather than stored.
        room = LinkCrypto2.room(secret!!)
        // No number yet means no answer was handled, so share; a number without a words time means
        // words; both mean number.
        if (owner) {
            stage = when {
                number.isEmpty() -> "share"
                wordsAt <= 0L -> "words"
                else -> "number"
            }
            // peer is cleared so the next poll reads and checks the helper's answer again and
            // rebuilds the phrase; the saved number is kept because a number is only generated
            // while empty.
            render(); peer = null; pollOwner()
        } else if (myTok.isEmpty()) {
            openAsHelper() // died before the answer went up: start the conversation again
        } else {
            // An answer was already posted, so the room must still exist, hold a valid owner
            // hello, and hold an answer whose tokHash equals the hash of the saved token, which
            // shows the answer there is this phone's.
            stage = "opening"; render()
            bg {
                val r = room!!
                val h = RelayClient.room(relay, r.idHex)
                // A missing or expired room ends the pairing and drops the saved state.
                if (h.code == 404 || h.code == 410) { clearPending(); main.post { stage = "gone"; render() }; return@bg }
                val j = h.json!!; val keys = r.keys
                // A payload that will not open or parse leaves hello null, which is shown as taken
                // below.
                val hello = LinkCrypto.open(keys, Base64.decode(j.getString("hello"), Base64.DEFAULT), 2, r.id, 0)
                    ?.let { runCatching { JSONObject(it.payload) }.getOrNull() }
                val ans = if (j.isNull("answer")) null else
                    LinkCrypto.open(keys, Base64.decode(j.getString("answer"), Base64.DEFAULT), 1, r.id, 0)
                    ?.let { runCatching { JSONObject(it.payload).optString("tokHash") }.getOrNull() }
                if (hello == null || !PairLogic.ownerHelloOk(hello, j.optString("link")) || ans != LinkCrypto.sha256Hex(myTok)) {
                    clearPending(); main.post { stage = "taken"; render() }; return@bg
                }
                // The phrase is rebuilt from both identity keys because it is not saved.
                val phrase = LinkCrypto2.checkPhrase(Keys.identityPub(), LinkCrypto.unhex(hello.getString("idPub")), words())
                // The owner name is cleaned here, as in openAsHelper, before render shows it.
                hello.optJSONObject("owner")?.put("name", PairLogic.clean(hello.optJSONObject("owner")!!.optString("name")))
                main.post {
                    peer = hello; this.phrase = phrase
                    // Words already confirmed: go straight to the number.
                    stage = if (wordsAt > 0L) "number" else "words"
                    render()
                }
            }
        }
        // Also true while the helper's check runs in the background; its result arrives later
        // through the main handler.
        return true
    }

    /**
     * Drops queued screen updates and the next scheduled poll; threads already running keep going,
     * and pollOwner checks isDestroyed before another round.
     */
    override fun onDestroy() { main.removeCallbacksAndMessages(null); super.onDestroy() }

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(8) is 22 px.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    private fun text(body: String, size: Float, bold: Boolean = false) = TextView(this).apply {
        text = body; textSize = size; setPadding(0, dp(8), 0, dp(8)); gravity = Gravity.START
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * Runs work on a new thread. Any exception, including the IllegalArgumentException used for
     * relay refusals, switches the screen to error with its message. A throw inside pollOwner's
     * work also ends polling, since the reschedule comes after it.
     */
    private fun bg(work: () -> Unit) = Thread {
        runCatching(work).onFailure { e -> main.post { stage = "error"; note = e.message ?: "" ; render() } }
    }.start()

    /**
     * Reads the raw word list on every call, one word per line; trimming removes stray carriage
     * returns and blank lines are dropped.
     */
    private fun words() =
        resources.openRawResource(R.raw.wordlist_eff_short).use { String(it.readBytes(), Charsets.UTF_8) }
            .split("\n").map(String::trim).filter(String::isNotEmpty)

    // -- Owner -------------------------------------------------------

    private fun startAsOwner(name: String) {
        // The helper's name is cleaned first; an empty result stays on the name screen with a
        // note.
        helperName = PairLogic.clean(name)
        if (helperName.isEmpty()) { note = getString(R.string.helper_need_name); render(); return }
        stage = "opening"; note = ""; render()
        bg {
            val store = LinkStore.get(this)
            // Both refusals throw, so bg shows them on the error screen before any room is opened.
            if (!store.linked) throw IllegalArgumentException(getString(R.string.helper_needs_link))
            // Do not open a room when the helper list is already full.
            if (store.helpers().size >= 3)
                throw IllegalArgumentException(getString(R.string.helper_full))
            // The identity keys must exist before their public part goes into the hello.
            Keys.ensure()
            // Ten random bytes are the whole shared secret; as base32 they make 16 characters, the
            // four groups of four shown in the code hint.
            val bs = ByteArray(10).also { SecureRandom().nextBytes(it) }
            val r = LinkCrypto2.room(bs)
            // Reuses the current prekey when there is one; its public form travels in the hello
            // for the helper to record.
            val pre = store.currentPrekey() ?: store.newPrekey()
            val hello = JSONObject().put("t", "ownerHello").put("v", 4).put("kind", "helper")
                .put("linkId", store.linkIdHex).put("relay", store.relay)
                .put("dev", LinkCrypto.hex(Keys.devId()))
                .put("idPub", LinkCrypto.hex(Keys.identityPub()))
                .put("prekey", store.prekeyPublic(pre))
                .put("owner", JSONObject().put("name",
                    PairLogic.clean(store.get("ownerName") ?: Build.MODEL)))
                .put("helperName", helperName)
                .put("offers", JSONObject()
                    .put("alerts", JSONArray().put("scam").put("quiet"))
                    .put("screen", true))
                .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("platform", "android").put("app", BuildConfigLite.VERSION)
                .put("made", System.currentTimeMillis())
            // Throughout this file the opening side passes one less than the sealing side's last
            // argument: the hello is sealed with 1 and opened with 0, and done is sealed with 2
            // and opened with 1.
            val sealed = LinkCrypto.seal(r.keys, 2, r.id, 1, hello.toString())
            // The delete capability: stored locally, revealed only at delete.
            val del = ByteArray(32).also { SecureRandom().nextBytes(it) }
            delSecret = LinkCrypto.hex(del)
            // The relay gets the room id, the sealed hello and only the hash of the delete secret,
            // on the link's own relay with the link's token.
            val res = RelayClient.call(store.relay!!, "POST", "/v2/link/${store.linkIdHex}/helper-room", store.token,
                JSONObject().put("room", r.idHex)
                    .put("hello", Base64.encodeToString(sealed, Base64.NO_WRAP))
                    .put("del", LinkCrypto.sha256Hex(delSecret)))
            // Only 201 counts as created; any other code throws, so nothing is saved and polling
            // never starts.
            if (res.code != 201) {
                // 429: the relay's daily limit.
                val msg = if (res.code == 429) getString(R.string.helper_daily)
                else "the relay answered ${res.code}"
                throw IllegalArgumentException(msg)
            }
            // Secret and room are set only after the relay accepted the room, then saved before
            // the first poll so a restart can resume at share.
            main.post { secret = bs; room = r; stage = "share"; savePending(); render(); pollOwner() }
        }
    }

    /** While the code is up, poll the room every 2.5 s: first for the
     *  helper's answer, then, once the words are checked, for its
     *  confirmations. */
    private fun pollOwner() {
        // Stops once pairing has completed or the screen is gone, so no new round starts after
        // that.
        if (finished || isDestroyed) return
        bg {
            val r = room!!
            val res = RelayClient.room(relay, r.idHex)
            // A deleted or expired room ends polling, and the screen changes only if pairing has
            // not completed.
            if (res.code == 404 || res.code == 410) {
                main.post { if (!finished) { stage = "gone"; render() } }
                return@bg
            }
            // A failed read or a missing body falls through to the next round 2.5 s later.
            val j = res.json
            if (res.ok && j != null) {
                // The answer is handled once; after peer is set, later rounds look only at
                // confirms.
                if (peer == null && !j.isNull("answer")) {
                    val hello = LinkCrypto.open(r.keys,
                        Base64.decode(j.getString("answer"), Base64.DEFAULT), 1, r.id, 0)
                        ?.let { runCatching { JSONObject(it.payload) }.getOrNull() }
                    // The answer must be a helperHello with a 16-hex-digit device id, a
                    // 128-hex-digit identity key and a 64-hex-digit token hash; anything else
                    // shows bad and ends polling.
                    if (hello?.optString("t") == "helperHello" &&
                        hello.optString("dev").matches(Regex("^[0-9a-f]{16}\$")) &&
                        hello.optString("idPub").matches(Regex("^[0-9a-f]{128}\$")) &&
                        hello.optString("tokHash").matches(Regex("^[0-9a-f]{64}\$"))) {
                        val idPub = LinkCrypto.unhex(hello.getString("idPub"))
                        val pre = hello.getJSONObject("prekey")
                        // The device id must be the one derived from the identity key, and the
                        // prekey must carry that key's signature over the device id, prekey id and
                        // prekey; the helper checks the owner the same way.
                        val ok = LinkCrypto.hex(LinkCrypto2.devId(idPub)) == hello.getString("dev") &&
                            LinkCrypto2.verify(idPub,
                                LinkCrypto2.prekeySigData(LinkCrypto.unhex(hello.getString("dev")),
                                    pre.getLong("id"), LinkCrypto.unhex(pre.getString("pub"))),
                                LinkCrypto.unhex(pre.getString("sig")))
                        if (!ok) { main.post { stage = "bad"; render() }; return@bg }
                        // Computed off the main thread from this device's identity key and the
                        // helper's.
                        val phrase = LinkCrypto2.checkPhrase(Keys.identityPub(), idPub, words())
                        main.post {
                            peer = hello; this.phrase = phrase
                            // Made once and kept on resume. "%06d" keeps leading zeros, so 42
                            // becomes "000042", shown as "000 042"; Locale.ROOT keeps the digits ASCII.
                            number = if (number.isEmpty()) "%06d".format(Locale.ROOT, SecureRandom().nextInt(1_000_000)) else number
                            // Moves forward only from share; a resumed owner already on words or
                            // number stays there.
                            if (stage == "share") stage = "words"
                            savePending(); render()
                        }
                    } else { main.post { stage = "bad"; render() }; return@bg }
                } else if (peer != null && wordsAt > 0L) {
                    // The words were checked here: read the helper's
                    // confirmations, at most three.
                    val confirms = j.getJSONArray("confirms")
                    // Matches the helper's limit of three attempts. Confirms the room counts as
                    // nacked are skipped, so after a restart none is nacked again.
                    nextConfirm = maxOf(nextConfirm, j.optInt("nacks"))
                    // Confirms are read in order, and index i is opened with i + 1, so the first
                    // confirm uses 1. With nacks at 1 and two confirms in the room, only index 1
                    // is read.
                    while (nextConfirm < confirms.length() && nextConfirm < 3) {
                        val i = nextConfirm++
                        val c = LinkCrypto.open(r.keys,
                            Base64.decode(confirms.getString(i), Base64.DEFAULT), 1, r.id, (i + 1).toLong())
                        // PairLogic.confirm checks the payload against the shown number and this
                        // side's phrase hash; each refusal posts a nack, which the helper's
                        // waitDone counts.
                        when (PairLogic.confirm(c?.payload, number, true, PairLogic.phraseHash(r.idHex, phrase))) {
                            // completeAsOwner runs on this background thread, and polling ends
                            // here.
                            PairLogic.Confirm.MATCH -> { completeAsOwner(r); return@bg }
                            PairLogic.Confirm.WRONG_NUMBER -> {
                                RelayClient.roomPost(relay, r.idHex, "nack")
                                main.post { note = getString(R.string.pair_wrong_number); render() }
                            }
                            PairLogic.Confirm.WORDS_NOT_CONFIRMED -> {
                                RelayClient.roomPost(relay, r.idHex, "nack")
                                main.post { note = getString(R.string.helper_words_not_confirmed, helperName); render() }
                            }
                        }
                    }
                }
            }
            // Next round in 2.5 s through the main handler; each round starts a fresh thread.
            main.postDelayed({ pollOwner() }, 2500)
        }
    }

    /**
     * Runs on pollOwner's thread. The relay must accept the helper before it is stored here and
     * before done is posted, so a refusal throws to the error screen with nothing recorded and no
     * done sent.
     */
    private fun completeAsOwner(r: LinkCrypto2.Room) {
        val store = LinkStore.get(this)
        val p = peer!!; val pre = p.getJSONObject("prekey")
        val res = RelayClient.call(store.relay!!, "POST", "/v2/link/${store.linkIdHex}/helpers", store.token,
            JSONObject().put("dev", p.getString("dev")).put("tok", p.getString("tokHash")).put("prekey", pre))
        if (res.code != 201) {
            // 409: the helper list filled up while this screen was open.
            throw IllegalArgumentException(
                if (res.code == 409) getString(R.string.helper_full)
                else "the relay did not add the helper (${res.code})")
        }
        // Records the helper's device id, name, identity key, prekey and cleaned model.
        store.addHelper(p.getString("dev"), helperName, LinkCrypto.unhex(p.getString("idPub")),
            pre.getLong("id"), LinkCrypto.unhex(pre.getString("pub")),
            PairLogic.clean(p.optString("model")))
        // Hash of a fixed label, the room id and the shown number; the helper builds the same
        // string from the digits it typed and compares the two.
        val n = LinkCrypto2.sha256("phone-clone pair v2 confirm|${r.idHex}|$number".toByteArray(Charsets.US_ASCII))
        val done = JSONObject().put("t", "done").put("v", 4).put("ok", true)
            .put("linkId", store.linkIdHex).put("n", LinkCrypto.hex(n))
            .put("ph", PairLogic.phraseHash(r.idHex, phrase))
            .put("wordsAt", wordsAt).put("helperDev", p.getString("dev"))
        // done carries the number hash, phrase hash, link id and helper device id, and waitDone
        // checks each before the helper records the link.
        RelayClient.roomPost(relay, r.idHex, "done",
            Base64.encodeToString(LinkCrypto.seal(r.keys, 2, r.id, 2, done.toString()), Base64.NO_WRAP))
        // From here the close button neither deletes the room nor clears state.
        finished = true; clearPending()
        // Now tell the linked computers.
        store.computers().forEach { store.enqueue(it.dev, listOf(
            LinkStore.Item.json(JSONObject().put("t", "event").put("kind", "helper-added")
                .put("name", helperName).put("at", System.currentTimeMillis()).toString()))) }
        // A second entry per computer carries a fresh status built by LinkService.
        store.computers().forEach { store.enqueue(it.dev, listOf(
            LinkStore.Item.json(LinkService.status(this, store, it, "status").toString()))) }
        // Started only after both messages are queued for every computer.
        LinkService.start(this)
        main.post { stage = "linked"; note = ""; render() }
    }

    // -- Helper ------------------------------------------------------

    private fun openAsHelper() {
        // Reads the room named by the code before asking for consent; room is stored only after
        // every check passes.
        stage = "opening"; render()
        bg {
            val r = LinkCrypto2.room(secret!!)
            val res = RelayClient.room(relay, r.idHex)
            if (res.code == 404 || res.code == 410) { main.post { stage = "gone"; render() }; return@bg }
            if (!res.ok) throw IllegalArgumentException("the relay answered ${res.code}")
            val j = res.json!!
            // A room of another kind shows bad; a helper room that already has an answer shows
            // taken.
            if (j.optString("kind") != "helper" || !j.isNull("answer")) {
                main.post { stage = if (j.optString("kind") == "helper") "taken" else "bad"; render() }
                return@bg
            }
            val hello = LinkCrypto.open(r.keys,
                Base64.decode(j.getString("hello"), Base64.DEFAULT), 2, r.id, 0)
                ?.let { runCatching { JSONObject(it.payload) }.getOrNull() }
            // The owner's hello must pass ownerHelloOk against the room's link field and name a
            // relay on the allowed list.
            if (hello == null || !PairLogic.ownerHelloOk(hello, j.optString("link")) ||
                hello.optString("relay") !in MainActivity.ALLOWED_RELAYS) {
                main.post { stage = "bad"; render() }; return@bg
            }
            val idPub = LinkCrypto.unhex(hello.getString("idPub"))
            val pre = hello.getJSONObject("prekey")
            // The same key and prekey check the owner applies to the answer; a failure throws to
            // the error screen.
            val ok = LinkCrypto.hex(LinkCrypto2.devId(idPub)) == hello.getString("dev") &&
                LinkCrypto2.verify(idPub,
                    LinkCrypto2.prekeySigData(LinkCrypto.unhex(hello.getString("dev")),
                        pre.getLong("id"), LinkCrypto.unhex(pre.getString("pub"))),
                    LinkCrypto.unhex(pre.getString("sig")))
            if (!ok) throw IllegalArgumentException("the phone's keys do not check out")
            hello.optJSONObject("owner")?.put("name", PairLogic.clean(hello.optJSONObject("owner")!!.optString("name")))
            // A phone that already helps this link stops here without answering.
            if (LinkStore.get(this).helping().any { it.linkId == hello.getString("linkId") }) {
                // The hello is kept so the screen names the owner.
                main.post { peer = hello; stage = "already"; render() }; return@bg
            }
            // This phone's keys must exist before the phrase and the answer use them.
            Keys.ensure()
            val phrase = LinkCrypto2.checkPhrase(Keys.identityPub(), idPub, words())
            main.post { room = r; peer = hello; this.phrase = phrase; stage = "consent"; render() }
        }
    }

    /**
     * Posts the answer after consent; a 409 means another phone answered first.
     */
    private fun answerAsHelper() {
        stage = "answering"; render()
        bg {
            val store = LinkStore.get(this)
            val r = room!!
            val pre = store.currentPrekey() ?: store.newPrekey()
            // A fresh 32-byte token per answer; completeAsOwner registers only its hash with the
            // relay.
            val tok = ByteArray(32).also { SecureRandom().nextBytes(it) }
            myTok = LinkCrypto.hex(tok)
            val hello = JSONObject().put("t", "helperHello").put("v", 4)
                .put("dev", LinkCrypto.hex(Keys.devId()))
                .put("idPub", LinkCrypto.hex(Keys.identityPub()))
                .put("prekey", store.prekeyPublic(pre))
                .put("tokHash", LinkCrypto.sha256Hex(myTok))
                .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("platform", "android").put("app", BuildConfigLite.VERSION)
                .put("consent", JSONObject().put("at", System.currentTimeMillis())
                    .put("textVersion", CONSENT_VERSION))
            val res = RelayClient.roomPost(relay, r.idHex, "answer",
                Base64.encodeToString(LinkCrypto.seal(r.keys, 1, r.id, 1, hello.toString()), Base64.NO_WRAP))
            if (res.code == 409) { main.post { stage = "taken"; render() }; return@bg }
            // Any other refusal throws. State is saved only after a 201, so dying before that
            // leaves nothing to resume.
            if (res.code != 201) throw IllegalArgumentException("the relay answered ${res.code}")
            // Save so a restart can pick the pairing up again.
            main.post { stage = "words"; savePending(); render() }
        }
    }

    private fun sendNumberAsHelper(n: String) {
        // Only digits are kept, so "123 456" becomes "123456"; anything but six digits, or a
        // fourth attempt, stays on the screen with a note.
        val clean = n.filter(Char::isDigit)
        if (clean.length != 6) { note = getString(R.string.helper_number_six); render(); return }
        // Every typed number counts as an attempt; three at most.
        if (sentConfirms >= 3) { note = getString(R.string.helper_too_many); render(); return }
        stage = "sending"; note = ""; render()
        bg {
            val r = room!!
            // Counted before posting, so a failed post still uses up an attempt.
            sentConfirms += 1
            main.post { savePending() } // the attempt count must survive death too
            val confirm = JSONObject().put("t", "confirm").put("v", 3).put("n", clean)
                .put("phraseOk", true).put("ph", PairLogic.phraseHash(r.idHex, phrase))
            // Sealed with the attempt count plus one: the answer used 1, so the first confirm uses
            // 2 and the second 3.
            val res = RelayClient.roomPost(relay, r.idHex, "confirm",
                Base64.encodeToString(LinkCrypto.seal(r.keys, 1, r.id, (sentConfirms + 1).toLong(), confirm.toString()), Base64.NO_WRAP))
            if (res.code != 201) throw IllegalArgumentException("the relay answered ${res.code}")
            // Blocks this thread while waiting; sentConfirms becomes the nack count that marks
            // this attempt refused.
            waitDone(r, clean, sentConfirms)
        }
    }

    /**
     * Polls the room every 2 s, up to 30 times. A nack count reaching answered sends the person
     * back to the number. A done must open and match the number hash, phrase hash, link id and
     * this device's id, or the screen shows bad; either way the wait ends.
     */
    private fun waitDone(r: LinkCrypto2.Room, digits: String, answered: Int) {
        // Wait about a minute for the owner's answer.
        repeat(30) {
            Thread.sleep(2000)
            val res = RelayClient.room(relay, r.idHex)
            if (res.code == 404 || res.code == 410) { main.post { stage = "gone"; render() }; return }
            // An unreadable response just waits for the next try.
            val j = res.json ?: return@repeat
            // The owner refused this attempt: let the person correct the
            // number.
            if (j.optInt("nacks") >= answered) {
                main.post { stage = "number"; note = getString(R.string.pair_wrong_number); render() }
                return
            }
            if (j.isNull("done")) return@repeat
            val done = LinkCrypto.open(r.keys,
                Base64.decode(j.getString("done"), Base64.DEFAULT), 2, r.id, 1)
                ?.let { runCatching { JSONObject(it.payload) }.getOrNull() }
            // Built from the digits typed here; it equals the owner's hash only if both used the
            // same number.
            val expected = LinkCrypto.hex(LinkCrypto2.sha256("phone-clone pair v2 confirm|${r.idHex}|$digits".toByteArray(Charsets.US_ASCII)))
            val p = peer!!
            if (done?.optBoolean("ok") == true && done.optString("n") == expected &&
                done.optString("ph") == PairLogic.phraseHash(r.idHex, phrase) &&
                done.optString("linkId") == p.getString("linkId") &&
                done.optString("helperDev") == LinkCrypto.hex(Keys.devId())) {
                // The owner accepted: remember the link this phone now helps.
                val store = LinkStore.get(this)
                val pre = p.getJSONObject("prekey")
                // Stores the link, its relay, the plain token, and the owner's device id, identity
                // key, prekey and cleaned name.
                store.addHelping(p.getString("linkId"), p.getString("relay"), myTok,
                    p.getString("dev"), LinkCrypto.unhex(p.getString("idPub")),
                    pre.getLong("id"), LinkCrypto.unhex(pre.getString("pub")),
                    PairLogic.clean(p.optJSONObject("owner")?.optString("name")))
                // The first message to the owner carries a random 8-byte id, the app version and
                // the model.
                store.enqueueToOwner(p.getString("linkId"), listOf(LinkStore.Item.json(JSONObject()
                    .put("t", "helper-hello").put("id", LinkCrypto.hex(ByteArray(8).also { SecureRandom().nextBytes(it) }))
                    .put("app", BuildConfigLite.VERSION)
                    .put("model", "${Build.MANUFACTURER} ${Build.MODEL}").toString())))
                // Failures in scheduling or in the first sync are ignored, so the pairing still
                // completes.
                runCatching { HelperJob.schedule(this) }
                runCatching { HelperSync.run(this) }
                clearPending()
                main.post { finished = true; stage = "helping"; render() }
            } else { main.post { stage = "bad"; render() } }
            return
        }
        // After about a minute with neither done nor nack, the person may send the number again,
        // within the three attempts.
        main.post { stage = "number"; note = getString(R.string.helper_no_answer); render() }
    }

    // -- Screens -----------------------------------------------------

    private fun render() {
        // Builds a new view tree for the current stage on every call and replaces the content view
        // with it, so every stage change is followed by a render.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(32), dp(24), dp(24)) }
        val title = if (owner) R.string.helper_add_title else R.string.helper_be_title
        root.addView(text(getString(title), 22f, true))
        // Falls back to the generic name until an owner hello with a non-blank name is known.
        val who = peer?.optJSONObject("owner")?.optString("name")?.ifBlank { null } ?: getString(R.string.helper_someone)
        when (stage) {
            "name" -> {
                root.addView(text(getString(R.string.helper_add_body), 16f))
                val name = EditText(this).apply { hint = getString(R.string.helper_name_hint); textSize = 18f; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS }
                root.addView(name)
                // The owner's own display name, sent to the helper in the
                // hello and remembered for next time.
                root.addView(text(getString(R.string.helper_my_name), 14f))
                // Inside this branch, this local EditText shadows the owner flag.
                val owner = EditText(this).apply {
                    setText(LinkStore.get(this@HelperPairActivity).get("ownerName") ?: "")
                    textSize = 18f; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                }
                root.addView(owner)
                root.addView(Button(this).apply { text = getString(R.string.pair_code_go)
                    setOnClickListener {
                        // The owner's own name is checked here; startAsOwner checks the helper's.
                        val mine = PairLogic.clean(owner.text.toString())
                        if (mine.isEmpty()) { note = getString(R.string.helper_need_my_name); render(); return@setOnClickListener }
                        // Saved before the room opens, so the hello carries it; empty names are refused above.
                        LinkStore.get(this@HelperPairActivity).put("ownerName", mine)
                        startAsOwner(name.text.toString()) } })
            }
            "share" -> {
                // The ten-byte secret as base32; the share text carries both the dashed and the
                // plain form.
                val code = PairLogic.base32(secret!!)
                root.addView(text(getString(R.string.helper_share_body, helperName), 16f))
                root.addView(text(PairLogic.dashed(code), 28f, true))
                root.addView(Button(this).apply { text = getString(R.string.helper_share)
                    setOnClickListener { startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, getString(R.string.helper_share_text, helperName, PairLogic.dashed(code), code))
                    }, getString(R.string.helper_share))) } })
                root.addView(text(getString(R.string.helper_waiting, helperName), 14f))
            }
            "words" -> {
                // Shown on both devices: each person checks the words on
                // their own screen.
                if (owner) root.addView(text(getString(R.string.helper_words_owner, helperName,
                    PairLogic.clean(peer?.optString("model"))), 16f))
                else root.addView(text(getString(R.string.helper_words_helper, who), 16f))
                // Empty until the phrase is computed; both phones derive it from the same two
                // keys.
                root.addView(text(phrase, 24f, true))
                val agree = CheckBox(this).apply {
                    text = getString(R.string.helper_words_same); textSize = 16f
                }
                root.addView(agree)
                root.addView(text(getString(R.string.pair_words_differ), 14f))
                // Ticking moves straight to the number and saves wordsAt so a restart does not ask
                // again; unticking does nothing.
                agree.setOnCheckedChangeListener { _, checked ->
                    if (checked) {
                        wordsAt = System.currentTimeMillis(); stage = "number"
                        savePending(); render()
                    }
                }
            }
            "number" -> {
                // The owner sees the number to read out; the helper gets a field to type it.
                if (owner) {
                    // The number is shown only after the words were checked.
                    if (wordsAt == 0L) { stage = "words"; render(); return }
                    root.addView(text(getString(R.string.pair_number_read, helperName), 20f, true))
                    // Splits the six digits into two groups, so "042917" shows as "042 917".
                    root.addView(text("${number.substring(0, 3)} ${number.substring(3)}", 44f, true))
                    root.addView(text(getString(R.string.pair_number_waiting, helperName), 16f))
                } else {
                    root.addView(text(getString(R.string.helper_type_number, who), 16f))
                    val n = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER; textSize = 28f; hint = "000 000" }
                    root.addView(n)
                    root.addView(Button(this).apply {
                        text = getString(R.string.helper_send_number)
                        setOnClickListener { sendNumberAsHelper(n.text.toString()) } })
                }
            }
            "code" -> {
                root.addView(text(getString(R.string.helper_code_body), 16f))
                val code = EditText(this).apply {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    hint = "ABCD-EFGH-JKLM-NPQR"; textSize = 20f
                }
                root.addView(code)
                root.addView(Button(this).apply {
                    text = getString(R.string.pair_code_go)
                    setOnClickListener {
                        // Parsed the same way as a code from an opened link; a bad code stays on
                        // this screen with a note.
                        val bs = PairLogic.helperCode(code.text.toString())?.let(LinkCrypto2::fromBase32)
                        if (bs == null) { note = getString(R.string.pair_code_bad); render(); return@setOnClickListener }
                        secret = bs; note = ""; openAsHelper()
                    }
                })
            }
            "consent" -> {
                root.addView(text(getString(R.string.helper_consent_title, who), 20f, true))
                root.addView(text(getString(R.string.helper_consent_body, who), 16f))
                val agree = CheckBox(this).apply {
                    text = getString(R.string.helper_consent_box); textSize = 16f
                }
                root.addView(agree)
                // Stays disabled until the box is ticked, and unticking disables it again.
                val go = Button(this).apply { text = getString(R.string.helper_agree); isEnabled = false }
                agree.setOnCheckedChangeListener { _, c -> go.isEnabled = c }
                go.setOnClickListener { answerAsHelper() }
                root.addView(go)
            }
            "opening", "answering", "sending" -> root.addView(text(getString(R.string.pair_working), 16f))
            "helping" -> root.addView(text(getString(R.string.helper_now_helping, who), 18f, true))
            "linked" -> root.addView(text(getString(R.string.helper_added, helperName), 18f, true))
            "already" -> root.addView(text(getString(R.string.helper_already, who), 16f))
            "taken" -> root.addView(text(getString(R.string.pair_taken), 16f))
            "bad" -> root.addView(text(getString(R.string.pair_bad), 16f))
            "gone" -> root.addView(text(getString(R.string.helper_gone), 16f))
            "error" -> root.addView(text(getString(R.string.pair_error, note), 16f))
        }
        // The error stage already shows note inside its message.
        if (note.isNotEmpty() && stage != "error") root.addView(text(note, 16f, true))
        // Shown on every screen: it reads done once pairing has completed, and otherwise it
        // cancels.
        root.addView(Button(this).apply {
            text = getString(if (stage in listOf("linked", "helping")) R.string.pair_done else R.string.consent_no)
            setOnClickListener {
                // Before completion, leaving drops the saved state, and the owner also deletes the
                // room on a background thread, ignoring any failure.
                if (!finished) {
                    clearPending()
                    // Backing out as owner deletes the room, proven with the
                    // delete secret.
                    val r = room
                    if (owner && r != null) {
                        val del = delSecret
                        Thread { runCatching {
                            RelayClient.call(relay, "DELETE", "/v2/room/${r.idHex}?proof=$del")
                        } }.start()
                    }
                }
                finish()
            }
        })
        // Wrapped in a ScrollView so long screens still fit.
        setContentView(ScrollView(this).apply { addView(root) })
    }

    companion object {
        // Version of the consent text, sent with the helper's answer.
        const val CONSENT_VERSION = "helper-2026-11-04"
    }
}
