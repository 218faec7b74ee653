/*
 * Outbox.flush must post queued items to the computer's mailbox in queue order and empty the
 * outbox. When the relay refuses the token, it must leave every item queued and post none.
 * HelperSync.run must drop a helped link whose token the relay refuses.
 */
package com.renmerel.phoneclone

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OutboxTest : AppTest() {
    @Test fun deliversInOrderAndKeepsWhatTheRelayRefused() {
        val pc = Peer("Desk")
        addComputer(pc)
        relayLink(link)
        for (n in 1..3) store.enqueue(pc.devHex, listOf(LinkStore.Item.json(JSONObject().put("n", n).toString())))
        Outbox.flush(store)
        // Each delivered envelope is opened as the computer would open it, with direction UP on
        // this link, and must read back n as 1, 2 and 3.
        assertEquals(listOf(1, 2, 3), relay.mailbox(link, pc.devHex).map { pc.open(it, LinkCrypto2.UP, link)!!.getInt("n") })
        assertEquals(0L, store.outboxCount())

        // a token the relay does not know: nothing is taken, nothing is dropped
        store.put("tok", "not-the-owner")
        store.enqueue(pc.devHex, listOf(LinkStore.Item.json("{}"), LinkStore.Item.json("{}")))
        Outbox.flush(store)
        assertEquals(2L, store.outboxCount())
        assertEquals(3, relay.mailbox(link, pc.devHex).size)
    }

    @Test fun helperSyncEndsTheHelperRoleWhenTheRelayRefusesItsToken() {
        val owner = Peer("Ann")
        relayLink(link)
        store.addHelping(link, relay.url, "unknown-token", owner.devHex, owner.idPub, 1, owner.prePub, "Ann")
        // prekeys were just refreshed, so the round goes straight to the mail
        store.put("helping:$link:pre", System.currentTimeMillis().toString())
        HelperSync.run(app)
        assertTrue(store.helping().isEmpty())
    }
}
