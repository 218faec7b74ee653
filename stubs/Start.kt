/*
 * The app's start here: MainActivity, the launcher, run in Robolectric with the stand-ins of
 * this folder set up; prints the texts and buttons of its screen.
 * Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.renmerel.phoneclone.stubs

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.renmerel.phoneclone.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun main() {
        val relay = StandIns.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(activity.findViewById(android.R.id.content))
        relay.stop()
    }

    private fun show(v: View) {
        when (v) {
            is Button -> println("[ ${v.text} ]")
            is TextView -> println(v.text)
            is ViewGroup -> for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
    }
}
