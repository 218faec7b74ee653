/*
 * Tests the home screen and the background sync of a phone that helps another owner's link.
 * helping records the link in the store and registers this phone's device id at the relay with a
 * hash of its token. Both tests call it first.
 */
package com.renmerel.phoneclone

import android.app.NotificationManager
import android.content.DialogInterface
import android.widget.Button
import com.renmerel.phoneclone.stubs.RelayStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class HelperHomeActivityTest : AppTest() {
    private val owner = Peer("Grandpa")
    private val myTok = "my-token"

    /** This phone helps the owner's link, as the relay knows too. */
    private fun helping() {
        store.addHelping(link, relay.url, myTok, owner.devHex, owner.idPub, 1, owner.prePub, "Grandpa")
        // The relay keys helpers by device hex and keeps only the SHA-256 hex of their token.
        relayLink(link).helpers[LinkCrypto.hex(Keys.devId())] = RelayStandIn.Helper(LinkCrypto.sha256Hex(myTok))
    }

    @Test fun listsTheOwnerHelpedAndStopsHelping() {
        helping()
        val a = Robolectric.buildActivity(HelperHomeActivity::class.java).setup().get()
        assertTrue(texts(a.window.decorView).contains("Grandpa"))
        views<Button>(a.window.decorView).single { it.text == text(R.string.helper_stop) }.performClick()
        // Stopping takes a confirmation: only the dialog's positive button goes on to remove the
        // link.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the link to go") { store.helping().isEmpty() }
        // At the relay the helper record is marked ended rather than removed, so it can still be
        // read here.
        assertTrue(relay.links[link]!!.helpers[LinkCrypto.hex(Keys.devId())]!!.ended)
    }

    @Test fun helperSyncHandlesTheOwnersMail() {
        helping()
        val pre = store.newPrekey()
        // Mail is sealed with the owner's keys, in the UP direction, to the prekey the store has
        // just made. Each call raises the owner's counter by one.
        fun mail(m: JSONObject) = relay.deliver(link, owner.seal(LinkCrypto2.UP, link, m, pre))
        // an item that is not base64 is passed over, not a stop for the rest
        relay.deliverBroken(link, LinkCrypto.hex(Keys.devId()))
        val sid = "ab".repeat(16)
        mail(JSONObject().put("t", "help-offer").put("sid", sid).put("sk", "cd".repeat(32)).put("relay", relay.url)
            .put("ticket", "t").put("exp", System.currentTimeMillis() + 600_000))
        mail(JSONObject().put("t", "alert").put("kind", "scam").put("category", "GIFT_CARD"))
        // One run has to get past the broken item and handle both messages. The offer is stored
        // under helpOffer, one notification is raised for each message, and lastAlert is set.
        HelperSync.run(app)
        assertEquals(sid, JSONObject(store.get("helpOffer")!!).getString("sid"))
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        assertTrue(store.helping().single().lastAlert > 0)

        // A helper-removed message, handled on the next run, leaves the store with no helping
        // entry.
        mail(JSONObject().put("t", "helper-removed"))
        HelperSync.run(app)
        assertTrue(store.helping().isEmpty())
    }
}
