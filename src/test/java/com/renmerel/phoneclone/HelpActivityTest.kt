/*
 * Checks the path from picking a helper on the help screen to starting HelpSessionService with the
 * capture consent. It also checks that the control-consent screen shows its missing-add-on text.
 * The first test needs a computer and a helper in the store, so that the helper's button exists.
 */
package com.renmerel.phoneclone

import android.app.Activity
import android.content.Intent
import android.widget.Button
import com.renmerel.phoneclone.screen.ControlConsentActivity
import com.renmerel.phoneclone.screen.HelpActivity
import com.renmerel.phoneclone.screen.HelpSessionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HelpActivityTest : AppTest() {
    @Test fun pickingAHelperAsksForCaptureThenStartsTheSession() {
        val ann = Peer("Ann")
        addComputer(Peer("Desk")); addHelper(ann)
        val screen = Robolectric.buildActivity(HelpActivity::class.java).setup()
        views<Button>(screen.get().window.decorView).single { it.text == text(R.string.help_with, "Ann") }.performClick()
        val ask = shadowOf(screen.get()).peekNextStartedActivityForResult()
        // The capture request goes out with code 7. The result is later handed back with that same
        // code.
        assertEquals(7, ask.requestCode)
        // the screen turns while the system asks, and still knows the helper picked
        val a = screen.recreate().get()
        // the capture consent (Robolectric's receiveResult does not reach this activity)
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(a, 7, Activity.RESULT_OK, Intent("consent"))
        // The service start must carry the result code under "code", the picked helper's device
        // hex under "helper", and the consent intent under "data". That the helper survives the
        // recreate shows the pick outlived the screen turning.
        val start = shadowOf(app).nextStartedService
        assertEquals(HelpSessionService::class.java.name, start.component?.className)
        assertEquals(Activity.RESULT_OK, start.getIntExtra("code", 0))
        assertEquals(ann.devHex, start.getStringExtra("helper"))
        assertNotNull(start.getParcelableExtra("data", Intent::class.java))
    }

    @Test fun controlConsentExplainsAMissingAddOn() {
        // Nothing in the test environment provides the add-on, so the screen is expected to show
        // control_missing.
        val a = Robolectric.buildActivity(ControlConsentActivity::class.java,
            Intent(app, ControlConsentActivity::class.java).putExtra("helper", "Ann")).setup().get()
        assertTrue(texts(a.window.decorView).contains(text(R.string.control_missing)))
    }
}
