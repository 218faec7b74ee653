/*
 * Opens WarningsActivity with one stored gift-card warning and one computer, and checks that the
 * warning is listed under its category text. It then clicks the master switch and Desk's tell box
 * and waits until the store holds warnings:on as 0 and Desk's tellPc as 1.
 */
package com.renmerel.phoneclone

import android.widget.CheckBox
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class WarningsActivityTest : AppTest() {
    @Test fun switchesAreStoredAndRecentWarningsListed() {
        val pc = Peer("Desk")
        addComputer(pc)
        store.put("warnings:list", JSONArray().put(JSONObject().put("at", System.currentTimeMillis())
            .put("category", "GIFT_CARD")).toString())
        val a = Robolectric.buildActivity(WarningsActivity::class.java).setup().get()
        assertTrue(texts(a.window.decorView).any { it.endsWith(": " + text(R.string.scam_gift_card)) })
        val boxes = views<CheckBox>(a.window.decorView)
        boxes.single { it.text == text(R.string.warnings_on) }.performClick()
        boxes.single { it.text == text(R.string.warnings_tell_pc, "Desk") }.performClick()
        waitFor("the switches") { store.get("warnings:on") == "0" && store.get("tellPc:${pc.devHex}") == "1" }
    }
}
