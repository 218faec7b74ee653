/*
 * Exercises LinkStore on the shared test store together with Keys, LinkCrypto and LinkCrypto2.
 * Outgoing counters for a link start at 1 and carry on without gaps or repeats, even when several
 * threads queue at once. forgetAll clears the computers and the linked flag but keeps helped
 * links, their queued mail and the current prekey. Prekeys get rising ids, older private halves
 * stay readable, and the public form carries an identity signature. Room envelopes open only with
 * the same keys, room id and direction, unchanged bytes and a counter above the last one seen.
 */
package com.renmerel.phoneclone

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Link state, and the identity and room crypto it is sealed with. */
class LinkStoreTest : AppTest() {
    @Test fun enqueueCountsOnAndForgetAllKeepsHelpedLinks() {
        val pc = Peer("Desk"); val owner = Peer("Grandpa")
        addComputer(pc)
        // Three items, then one more on the same computer: the counters carry on across the two
        // calls as 1 to 4 instead of restarting.
        store.enqueue(pc.devHex, List(3) { LinkStore.Item.json("{}") })
        store.enqueue(pc.devHex, listOf(LinkStore.Item.json("{}")))
        // the counter in each envelope's header
        assertEquals(listOf(1L, 2L, 3L, 4L), store.outboxHead(10).map { ByteBuffer.wrap(it.env, 35, 8).long })
        assertEquals(4L, store.computers().single().counterOut)

        // A helped link is set up before forgetAll so the test can show that it survives, together
        // with its queued item.
        store.addHelping("ff".repeat(16), relay.url, "t", owner.devHex, owner.idPub, 1, owner.prePub, "Grandpa")
        store.enqueueToOwner("ff".repeat(16), listOf(LinkStore.Item.json("{}")))
        val pre = store.newPrekey()
        store.forgetAll()
        assertFalse(store.linked)
        assertTrue(store.computers().isEmpty())
        // Only the helped link's item is left, because the four items queued for Desk went with
        // forgetAll.
        assertEquals(listOf("ff".repeat(16)), store.outboxHead(10).map { it.link })
        assertEquals(1, store.helping().size)
        assertEquals(pre.id, store.currentPrekey()!!.id)
        // threads queueing for one helped link at once each take their own counter
        val queueing = List(4) { Thread { repeat(5) { store.enqueueToOwner("ff".repeat(16), listOf(LinkStore.Item.json("{}"))) } } }
        queueing.forEach(Thread::start); queueing.forEach(Thread::join)
        // Counter 1 went to the item queued earlier, so the 20 threaded items must take exactly 2
        // to 21. Sorting discards the order the threads ran in.
        assertEquals((1L..21L).toList(), store.outboxHead(30).map { ByteBuffer.wrap(it.env, 35, 8).long }.sorted())
    }

    @Test fun aNewPrekeyRetiresTheOldOneWhichStillOpens() {
        val first = store.newPrekey()
        val second = store.newPrekey()
        assertTrue(second.id > first.id)
        assertEquals(second.id, store.currentPrekey()!!.id)
        assertNotNull(store.prekeyPrivate(first.id))
        // No prekey has been issued past the newest id, so none is found.
        assertNull(store.prekeyPrivate(second.id + 1))
        val signed = store.prekeyPublic(second)
        assertTrue(LinkCrypto2.verify(Keys.identityPub(),
            LinkCrypto2.prekeySigData(Keys.devId(), second.id, second.pub), LinkCrypto.unhex(signed.getString("sig"))))
    }

    @Test fun identitySignsAndWrapsThroughTheKeystore() {
        val data = "prekey".toByteArray()
        assertTrue(LinkCrypto2.verify(Keys.identityPub(), data, Keys.signer()(data)))
        assertFalse(LinkCrypto2.verify(Keys.identityPub(), "other".toByteArray(), Keys.signer()(data)))
        val secret = ByteArray(32) { it.toByte() }
        assertArrayEquals(secret, Keys.unwrap(Keys.wrap(secret)))
        assertEquals(LinkCrypto.hex(LinkCrypto2.devId(Keys.identityPub())), LinkCrypto.hex(Keys.devId()))
    }

    @Test fun roomEnvelopesOpenOnlyForTheirDirectionRoomTagAndNewerCounters() {
        val room = LinkCrypto2.room(ByteArray(10) { it.toByte() })
        val other = LinkCrypto2.room(ByteArray(10))
        val env = LinkCrypto.seal(room.keys, 2, room.id, 3, "hello")
        val opened = LinkCrypto.open(room.keys, env, 2, room.id, 2)!!
        assertEquals(listOf<Any>(3L, "hello"), listOf(opened.counter, opened.payload))
        assertNull(LinkCrypto.open(room.keys, env, 1, room.id, 2))
        assertNull(LinkCrypto.open(room.keys, env, 2, other.id, 2))
        assertNull(LinkCrypto.open(other.keys, env, 2, room.id, 2))
        assertNull(LinkCrypto.open(room.keys, env.copyOf().also { it[30] = (it[30] + 1).toByte() }, 2, room.id, 2))
        // A last-seen counter equal to the envelope's 3 is refused, so only strictly newer
        // counters open.
        assertNull(LinkCrypto.open(room.keys, env, 2, room.id, 3))
        assertEquals("00ff", LinkCrypto.hex(LinkCrypto.unhex("00FF")))
        // unhex accepts upper case while hex writes lower case, and a non-hex digit throws instead
        // of giving null.
        assertThrows(IllegalArgumentException::class.java) { LinkCrypto.unhex("0g") }
    }
}
