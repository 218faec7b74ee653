/*
 * Runs SafetyJob once against SMS rows inserted through the content resolver and checks what it
 * shows and queues. A gift-card text raises one notification and stores one warning. It sends a
 * scam message to the helper, an alert plus an event to the computer opted in through tellPc, and
 * only an event to the other computer. A phone whose screen is off and whose last text is older
 * than quietHelpersHours is reported to the helper as quiet-phone.
 */
package com.renmerel.phoneclone

import android.app.NotificationManager
import android.content.ContentValues
import android.net.Uri
import android.os.PowerManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SafetyJobTest : AppTest() {
    private fun inbox(body: String, at: Long) = app.contentResolver.insert(Uri.parse("content://sms/inbox"),
        ContentValues().apply { put("address", "+15550001111"); put("body", body); put("date", at) })

    /** One run of the job, which ends by starting the link to deliver what it queued. */
    private fun runJob() {
        Robolectric.buildService(SafetyJob::class.java).create().get().onStartJob(jobParams())
        // The test polls until the service start shows up instead of reading it right after
        // onStartJob returns.
        waitFor("the round") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(LinkService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    /**
     * Opens, as direction UP on the link, every queued envelope for the peer's device; !! fails
     * the test on any that will not open.
     */
    private fun to(p: Peer) = store.outboxHead(20).filter { it.dev == p.devHex }.map { p.open(it.env, LinkCrypto2.UP, link)!! }

    @Test fun aScamTextWarnsTheOwnerHelpersAndOptedInComputers() {
        val desk = Peer("Desk"); val laptop = Peer("Laptop"); val ann = Peer("Ann")
        addComputer(desk); addComputer(laptop); addHelper(ann)
        store.put("tellPc:${desk.devHex}", "1")
        store.put("scamCursor:sms", "0")
        inbox("Please buy 3 Google Play gift cards for $200 each and send me the numbers on the back, it's urgent", System.currentTimeMillis())
        runJob()

        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf(text(R.string.warn_title)), shown.map { it.extras.getString("android.title") })
        assertEquals(listOf("scam:GIFT_CARD"), to(ann).map { it.getString("kind") + ":" + it.getString("category") })
        assertEquals(listOf("alert", "event"), to(desk).map { it.getString("t") })
        assertEquals(listOf("event"), to(laptop).map { it.getString("t") })
        // The laptop's event names who was told: the helper first, then the opted-in Desk.
        assertEquals(JSONArray(listOf("Ann", "Desk")).toString(), to(laptop).single().getJSONArray("to").toString())
        assertEquals(1, JSONArray(store.get("warnings:list")).length())
    }

    @Test fun aQuietPhoneIsReportedToHelpersAfterTheChosenHours() {
        val ann = Peer("Ann")
        addComputer(Peer("Desk")); addHelper(ann)
        store.put("quietHelpersHours", "24")
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        // The only text is 30 hours old, which is past the 24 chosen hours, and the screen is off.
        inbox("see you soon", System.currentTimeMillis() - 30 * 3_600_000L)
        runJob()
        val told = to(ann).single()
        assertEquals(listOf("quiet-phone", 24), listOf(told.getString("kind"), told.getInt("hours")))
    }
}
