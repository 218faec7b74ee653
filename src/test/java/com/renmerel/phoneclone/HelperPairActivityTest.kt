package com.renmerel.phoneclone

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.renmerel.phoneclone.stubs.RelayStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale
import org.robolectric.Robolectric

class HelperPairActivityTest : AppTest() {
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun unb64(s: String) = Base64.decode(s, Base64.DEFAULT)
    /**
     * The word list that checkPhrase takes, each line trimmed and blank lines dropped.
     */
    private fun words() = app.resources.openRawResource(R.raw.wordlist_eff_short).bufferedReader().readLines()
        .map(String::trim).filter(String::isNotEmpty)
    private fun start(i: Intent) = Robolectric.buildActivity(HelperPairActivity::class.java, i).setup().get()
    private fun HelperPairActivity.shown() = texts(window.decorView)
    private fun HelperPairActivity.click(label: String) = views<Button>(window.decorView).single { it.text == label }.performClick()

    @Test fun ownerAddsAHelperAfterAWrongNumber() {
        // a locale with digits of its own: the number shown is still typed in ASCII
        Locale.setDefault(Locale.forLanguageTag("th-TH-u-nu-thai"))
        addComputer(Peer("Desk"))
        val helper = Peer("Ann")
        val ownerPair = Intent(app, HelperPairActivity::class.java).putExtra("owner", true)
        val first = Robolectric.buildActivity(HelperPairActivity::class.java, ownerPair).setup()
        var a = first.get()
        // Only the second field, the owner's name, is filled. The first, the helper's name, stays
        // empty, so pressing go is refused with helper_need_name.
        views<EditText>(a.window.decorView)[1].setText("Grandpa")
        a.click(text(R.string.pair_code_go))
        assertTrue(a.shown().contains(text(R.string.helper_need_name)))
        views<EditText>(a.window.decorView).let { it[0].setText("Ann"); it[1].setText("Grandpa") }
        a.click(text(R.string.pair_code_go))
        // A code is four groups of four base32 characters (A–Z, 2–7) joined by dashes.
        val dashed = Regex("^[A-Z2-7]{4}(-[A-Z2-7]{4}){3}$")
        waitFor("the code") { a.shown().any(dashed::matches) }
        assertFalse(a.shown().contains(text(R.string.helper_need_name)))
        // Turning the shown code back into its secret gives the same room the screen made, which
        // is how it is found in relay.rooms.
        val room = LinkCrypto2.room(LinkCrypto2.fromBase32(a.shown().first(dashed::matches))!!)
        val r = relay.rooms[room.idHex]!!
        // The owner's hello is opened as direction 2, counter 0, and names the owner as Grandpa.
        val hello = JSONObject(LinkCrypto.open(room.keys, unb64(r.hello), 2, room.id, 0)!!.payload)
        assertEquals("Grandpa", hello.getJSONObject("owner").getString("name"))

        // the helper answers
        synchronized(relay) {
            // The helper's answer uses counter 1. tokHash is the SHA-256 hex of the helper's
            // token, the form the relay stores.
            r.answer = b64(LinkCrypto.seal(room.keys, 1, room.id, 1, JSONObject().put("t", "helperHello").put("v", 4)
                .put("dev", helper.devHex).put("idPub", LinkCrypto.hex(helper.idPub)).put("prekey", helper.prekey())
                .put("tokHash", LinkCrypto.sha256Hex(helper.tok)).put("model", "Pixel").toString()))
        }
        // The phrase is built from the helper's and the owner's identity keys. The owner screen
        // must show the same words.
        val phrase = LinkCrypto2.checkPhrase(helper.idPub, LinkCrypto.unhex(hello.getString("idPub")), words())
        waitFor("the words") { a.shown().contains(phrase) }
        views<CheckBox>(a.window.decorView).single().performClick()
        // The number is shown as two groups of three digits; the spaces are removed for the
        // confirm.
        val number = a.shown().first { Regex("^\\d{3} \\d{3}$").matches(it) }.replace(" ", "")
        fun confirm(n: String, counter: Long) = synchronized(relay) {
            r.confirms += b64(LinkCrypto.seal(room.keys, 1, room.id, counter, JSONObject().put("t", "confirm").put("v", 3)
                .put("n", n).put("phraseOk", true).put("ph", PairLogic.phraseHash(room.idHex, phrase)).toString()))
        }
        // Sends a number sure to differ from the one shown (111111 if it shows 000000, else
        // 000000) with counter 2. One nack is expected.
        confirm(if (number == "000000") "111111" else "000000", 2)
        waitFor("a nack") { r.nacks == 1 && a.shown().contains(text(R.string.pair_wrong_number)) }
        // the screen is made again: the wrong number already refused is not refused twice
        first.pause().stop().destroy()
        a = start(ownerPair)
        waitFor("the number again") { a.shown().contains("${number.take(3)} ${number.drop(3)}") }
        // Counter 3, since 2 went to the wrong number.
        confirm(number, 3)
        waitFor("linked") { a.shown().contains(text(R.string.helper_added, "Ann")) }
        assertFalse(a.shown().contains(text(R.string.pair_wrong_number)))
        assertEquals(1, r.nacks)

        assertEquals("Ann", store.helpers().single().name)
        assertTrue(relay.links[link]!!.helpers.containsKey(helper.devHex))
        // The owner's done is opened as direction 2, counter 1, the owner's message after its
        // hello at counter 0.
        val done = JSONObject(LinkCrypto.open(room.keys, unb64(r.done!!), 2, room.id, 1)!!.payload)
        assertEquals(listOf(true, helper.devHex), listOf(done.getBoolean("ok"), done.getString("helperDev")))
    }

    @Test fun helperJoinsFromALinkAndGreetsTheOwner() {
        val owner = Peer("Grandpa")
        // A 10-byte secret, 0, 7, 14, …, 63, so the room and the link's code are known to the
        // test.
        val secret = ByteArray(10) { (it * 7).toByte() }
        val room = LinkCrypto2.room(secret)
        val hello = JSONObject().put("t", "ownerHello").put("v", 4).put("kind", "helper").put("linkId", link)
            .put("relay", relay.url).put("dev", owner.devHex).put("idPub", LinkCrypto.hex(owner.idPub))
            .put("prekey", owner.prekey()).put("owner", JSONObject().put("name", "Grandpa"))
        relayLink(link)
        // The room holds the owner's hello, sealed as direction 2 with counter 1.
        val r = RelayStandIn.Room("helper", link, b64(LinkCrypto.seal(room.keys, 2, room.id, 1, hello.toString())), "")
        synchronized(relay) { relay.rooms[room.idHex] = r }

        // The secret travels base32 in the link's fragment.
        val a = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://invite-host.example/helper#" + PairLogic.base32(secret))))
        waitFor("consent") { a.shown().contains(text(R.string.helper_consent_title, "Grandpa")) }
        views<CheckBox>(a.window.decorView).single().performClick()
        a.click(text(R.string.helper_agree))
        waitFor("the answer") { synchronized(relay) { r.answer != null } }
        // The helper screen's answer is opened as direction 1, counter 0.
        val answer = JSONObject(LinkCrypto.open(room.keys, unb64(r.answer!!), 1, room.id, 0)!!.payload)
        // the owner takes the helper on at the relay
        synchronized(relay) { relay.links[link]!!.helpers[answer.getString("dev")] = RelayStandIn.Helper(answer.getString("tokHash")) }
        val phrase = LinkCrypto2.checkPhrase(owner.idPub, LinkCrypto.unhex(answer.getString("idPub")), words())
        waitFor("the words") { a.shown().contains(phrase) }
        views<CheckBox>(a.window.decorView).single().performClick()
        // The number is typed with a space. The confirm read below carries 123456, so the screen
        // drops it.
        views<EditText>(a.window.decorView).single().setText("123 456")
        a.click(text(R.string.helper_send_number))
        waitFor("the number") { synchronized(relay) { r.confirms.isNotEmpty() } }
        assertEquals("123456", JSONObject(LinkCrypto.open(room.keys, unb64(r.confirms[0]), 1, room.id, 1)!!.payload).getString("n"))
        // n is the hex SHA-256 of that string with this room id and the number sent; the done
        // message carries it.
        val n = LinkCrypto.hex(LinkCrypto2.sha256("phone-clone pair v2 confirm|${room.idHex}|123456".toByteArray()))
        synchronized(relay) {
            r.done = b64(LinkCrypto.seal(room.keys, 2, room.id, 2, JSONObject().put("t", "done").put("ok", true).put("n", n)
                .put("ph", PairLogic.phraseHash(room.idHex, phrase)).put("linkId", link)
                .put("helperDev", answer.getString("dev")).toString()))
        }
        waitFor("helping") { a.shown().contains(text(R.string.helper_now_helping, "Grandpa")) }

        assertEquals(listOf(link), store.helping().map { it.linkId })
        waitFor("the greeting") { relay.mailbox(link, RelayStandIn.PHONE).isNotEmpty() }
        // The greeting goes to the owner phone's mailbox and is opened there in the DOWN
        // direction.
        assertEquals("helper-hello", owner.open(relay.mailbox(link, RelayStandIn.PHONE).single(), LinkCrypto2.DOWN, link)!!.getString("t"))

        // a second code from the same owner names them
        val other = ByteArray(10) { (it * 5).toByte() }
        val again = LinkCrypto2.room(other)
        synchronized(relay) { relay.rooms[again.idHex] = RelayStandIn.Room("helper", link, b64(LinkCrypto.seal(again.keys, 2, again.id, 1, hello.toString())), "") }
        val b = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://invite-host.example/helper#" + PairLogic.base32(other))))
        waitFor("already") { b.shown().contains(text(R.string.helper_already, "Grandpa")) }
    }

    @Test fun aBadCodeIsRefused() {
        val a = start(Intent(app, HelperPairActivity::class.java))
        // Two groups of four, not the four groups a code has, so go is refused with pair_code_bad.
        views<EditText>(a.window.decorView).single().setText("ABCD-EFGH")
        a.click(text(R.string.pair_code_go))
        assertTrue(a.shown().contains(text(R.string.pair_code_bad)))
    }
}
