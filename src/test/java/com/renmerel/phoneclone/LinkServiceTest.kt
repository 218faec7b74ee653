package com.renmerel.phoneclone

import android.app.Activity
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.SmsManager
import com.renmerel.phoneclone.stubs.RelayStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LinkServiceTest : AppTest() {
    /**
     * A send command carrying an id, a destination number and the text.
     */
    private fun send(id: String, text: String) =
        JSONObject().put("t", "send").put("id", id).put("to", "+12065550100").put("text", text)

    @Test fun computerCommandsAndHelperMessagesAreHandled() {
        // a phone that can text
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        val pc = Peer("Desk"); val helper = Peer("Ann")
        addComputer(pc, sending = true); addHelper(helper)
        val pre = store.newPrekey()
        // a sign-in code reached the inbox five minutes ago
        app.contentResolver.insert(Uri.parse("content://sms/inbox"), ContentValues().apply {
            put("address", "32665"); put("body", "Your verification code is 482913")
            put("date", System.currentTimeMillis() - 300_000)
        })
        // an item that is not base64 is passed over, not a stop for the rest
        relay.deliverBroken(link, RelayStandIn.PHONE)
        // Both commands are sealed in the DOWN direction to the same prekey, with Desk's counters
        // 1 and 2.
        relay.deliver(link, pc.seal(LinkCrypto2.DOWN, link, send("a", "see you at six"), pre))
        relay.deliver(link, pc.seal(LinkCrypto2.DOWN, link, send("b", "it says 482913"), pre))
        relay.deliver(link, helper.seal(LinkCrypto2.DOWN, link, JSONObject().put("t", "helper-hello"), pre))

        LinkService.start(app)
        runLinkService()
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        // Only send a is expected to reach the SMS manager, as a multipart send.
        waitFor("the text to go out") { sms.lastSentMultipartTextMessageParams != null }
        val sent = sms.lastSentMultipartTextMessageParams
        assertEquals("+12065550100", sent.destinationAddress)
        // the network's verdict
        sent.sentIntents.forEach { it.send(Activity.RESULT_OK) }
        waitFor("both results at the computer") { relay.mailbox(link, pc.devHex).size == 2 }

        val results = relay.mailbox(link, pc.devHex).map { pc.open(it, LinkCrypto2.UP, link)!! }
        assertEquals(listOf("a", "sent"), listOf(results[0].getString("id"), results[0].getString("state")))
        assertEquals(listOf("b", "E_CODE_BLOCKED"), listOf(results[1].getString("id"), results[1].getString("code")))
        assertNotNull(store.get("helperSeen:${helper.devHex}"))
        // replayed mail is not handled again
        assertEquals(pc.name, store.computers().single().name)
        // counterIn is 2 because Desk's two messages carried counters 1 and 2, and the name is
        // unchanged.
        assertEquals(2L, store.computers().single().counterIn)
    }

    @Test fun sendGuardsBlockBeforeAnythingGoesOut() {
        val pc = Peer("Desk")
        addComputer(pc, sending = true)
        fun code(c: LinkStore.Computer, p: JSONObject) =
            JSONObject(String(SendHandler.handle(app, store, c, "x", p).single().plain)).opt("code")
        var c = store.computers().single()
        // 12ab is not a phone number, so the send is E_BAD_INPUT.
        assertEquals("E_BAD_INPUT", code(c, send("x", "").put("to", "12ab")))
        // 1601 characters of text are refused as bad input.
        assertEquals("E_BAD_INPUT", code(c, send("x", "y".repeat(1601))))
        // the rate ceiling a request names can only lower the phone's
        repeat(2) { store.logSend(pc.devHex, "h$it", "t", "sent", "") }
        assertEquals("E_RATE_LIMIT", code(c, send("x", "hi").put("limits", JSONObject().put("rateHour", 2))))
        assertNull(shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams)
        // the same text to the same number within ten minutes, from another computer
        val digits = LinkCrypto.hex(LinkCrypto2.sha256(SendHandler.digits("+12065550100").toByteArray()))
        val textHash = LinkCrypto.hex(LinkCrypto2.sha256("hi".toByteArray()))
        store.logSend("other", digits, textHash, "sent", "")
        assertEquals("E_DUPLICATE_SEND", code(c, send("x", "hi").put("repeat", true)))
        // Switches set back to the floor, with sending not turned on, give E_READ_ONLY. The
        // computer is re-read so that its new switches are seen.
        store.setSwitches(pc.devHex, PairLogic.floor(), null)
        c = store.computers().single()
        assertEquals("E_READ_ONLY", code(c, send("x", "hi")))
        // A state of readonly still refuses the send after sending is turned back on.
        store.put("state", "readonly")
        store.setSwitches(pc.devHex, PairLogic.floor().put("sending", "on"), null)
        assertEquals("E_READ_ONLY", code(store.computers().single(), send("x", "hi")))
    }
}
