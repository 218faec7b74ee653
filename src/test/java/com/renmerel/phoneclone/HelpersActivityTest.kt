/*
 * Checks the helpers screen: alert switches and quiet hours saved to the helper's record, and
 * removing a helper. Removal tells the helper through the relay, ends the helper at the relay, and
 * queues messages to each computer.
 */
package com.renmerel.phoneclone

import android.content.DialogInterface
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog

class HelpersActivityTest : AppTest() {
    @Test fun alertChoicesAreSavedAndRemovingAHelperTellsEveryone() {
        val pc = Peer("Desk"); val ann = Peer("Ann")
        addComputer(pc); addHelper(ann)
        val a = Robolectric.buildActivity(HelpersActivity::class.java).setup().get()
        views<CheckBox>(a.window.decorView).single { it.text == text(R.string.helpers_alert_scam) }.performClick()
        // Alerts are a JSON object on the helper's record. The click turns scam off, and the wait
        // lasts until the store shows it.
        waitFor("scam alerts off") { !store.helper(ann.devHex)!!.alerts.getBoolean("scam") }
        views<CheckBox>(a.window.decorView).single { it.text == text(R.string.helpers_alert_quiet) }.performClick()
        waitFor("quiet alerts off") { !store.helper(ann.devHex)!!.alerts.getBoolean("quiet") }
        // the second switch keeps the first one's change
        assertFalse(store.helper(ann.devHex)!!.alerts.getBoolean("scam"))
        // a slow disk: the choice shows once it is saved
        store.writableDatabase.beginTransaction()
        views<RadioButton>(a.window.decorView).single { it.text == text(R.string.helpers_quiet_hours, "36") }.performClick()
        store.writableDatabase.endTransaction()
        waitFor("quiet hours saved and shown") {
            QuietCheck.hours(store) == 36 &&
                views<RadioButton>(a.window.decorView).single { it.text == text(R.string.helpers_quiet_hours, "36") }.isChecked
        }

        views<Button>(a.window.decorView).single { it.text == text(R.string.main_remove) }.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Two outbox entries are for Desk: a helper-removed message and a status message.
        waitFor("the removal") { store.helpers().isEmpty() && store.outboxCount() == 2L }
        assertEquals("helper-removed", ann.open(relay.mailbox(link, ann.devHex).single(), LinkCrypto2.UP, link)!!.getString("t"))
        assertTrue(relay.links[link]!!.helpers[ann.devHex]!!.ended)
        // Outbox messages are opened with Desk's keys. Each is named by kind if it has one, else
        // by t, and the status lists no helpers.
        val toPc = store.outboxHead(10).map { pc.open(it.env, LinkCrypto2.UP, link)!! }
        assertEquals(listOf("helper-removed", "status"), toPc.map { it.optString("kind", it.getString("t")) })
        assertEquals(0, toPc[1].getJSONArray("helpers").length())
    }
}
