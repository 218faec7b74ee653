package com.renmerel.phoneclone

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.renmerel.phoneclone.screen.HelpActivity

/** The app's start: one button per screen. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * density).toInt(), (32 * density).toInt(), (24 * density).toInt(), (24 * density).toInt())
        }
        root.addView(TextView(this).apply {
            text = getString(R.string.app_name); textSize = 22f; gravity = Gravity.START
        })
        for ((label, screen) in listOf(
            R.string.helpers_button to HelpersActivity::class.java,
            R.string.warnings_button to WarningsActivity::class.java,
            R.string.help_me_button to HelpActivity::class.java,
            R.string.ask_button to AskActivity::class.java,
            R.string.helper_home_title to HelperHomeActivity::class.java)) {
            root.addView(Button(this).apply {
                text = getString(label)
                setOnClickListener { startActivity(Intent(this@MainActivity, screen)) }
            })
        }
        setContentView(ScrollView(this).apply { addView(root) })

        val missing = PERMISSIONS.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
        // A fresh install has had no boot: schedule what BootReceiver schedules.
        runCatching { SafetyJob.schedule(this) }
        runCatching { Reminders.schedule(this) }
        runCatching { LinkService.start(this) }
    }

    companion object {
        private val PERMISSIONS = listOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.POST_NOTIFICATIONS)

        /** The relays this app talks to; the JVM property phoneclone.relay names one more, first. */
        val ALLOWED_RELAYS: List<String>
            get() = listOfNotNull(System.getProperty("phoneclone.relay")) + "https://relay-host.example"
    }
}
