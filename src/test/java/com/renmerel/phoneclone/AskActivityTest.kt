package com.renmerel.phoneclone

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AskActivityTest : AppTest() {
    private fun share(text: String) = Robolectric.buildActivity(AskActivity::class.java,
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get()

    /**
     * single fails the test if no button carries the send label, or if more than one does.
     */
    private fun AskActivity.send() = views<Button>(window.decorView).single { it.text == text(R.string.ask_send) }.performClick()

    @Test fun sharedTextReachesOnlyTheComputersThatTakeNotes() {
        val desk = Peer("Desk"); val laptop = Peer("Laptop"); val mine = Peer("Mine")
        addComputer(desk); addComputer(laptop); addComputer(mine, whose = "own")
        // Laptop is paused and Mine is the owner's own computer, so Desk is the only one left to
        // take the note, and the only name in the sent text.
        store.setPaused(laptop.devHex, true)
        relayLink(link)
        val a = share("Is this email real?")
        a.send()
        waitFor("the note to be queued") { texts(a.window.decorView).contains(text(R.string.ask_sent, "Desk")) }
        runLinkService()
        waitFor("delivery") { relay.mailbox(link, desk.devHex).isNotEmpty() }
        // The note is opened with Desk's keys in the UP direction; if it was not sealed to Desk,
        // open gives null and the !! fails the test.
        val note = desk.open(relay.mailbox(link, desk.devHex).single(), LinkCrypto2.UP, link)!!
        assertEquals(listOf("ask", "Is this email real?"), listOf(note.getString("t"), note.getString("text")))
        assertTrue(relay.mailbox(link, laptop.devHex).isEmpty() && relay.mailbox(link, mine.devHex).isEmpty())
    }

    @Test fun emptyTextAndTheTwentyFirstAskOfTheDayAreRefused() {
        addComputer(Peer("Desk"))
        val a = share("   ")
        a.send()
        assertTrue(texts(a.window.decorView).contains(text(R.string.ask_empty)))
        // The key is today's date as yyyyMMdd in the US locale. Setting it to 20 makes the next
        // ask the day's twenty-first.
        store.put("askDay:" + SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()), "20")
        views<EditText>(a.window.decorView).single().setText("one more")
        a.send()
        waitFor("the daily limit") { texts(a.window.decorView).contains(text(R.string.ask_limit)) }
        // A count of zero shows that neither the blank ask nor the ask over the limit was queued.
        assertEquals(0L, store.outboxCount())
    }
}
