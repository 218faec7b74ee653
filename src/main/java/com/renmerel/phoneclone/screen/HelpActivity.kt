package com.renmerel.phoneclone.screen

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.renmerel.phoneclone.LinkStore
import com.renmerel.phoneclone.R

/**
 * Lets the user pick a helper and share the screen with them, after the
 * system's screen capture consent.
 */
class HelpActivity : Activity() {

	/**
	 * Rebuilt on resume so the lock notice and overlay button match the current state after
	 * returning from settings.
	 */
	override fun onResume() {
		super.onResume()
		render()
	}

	/**
	 * Set just before the capture prompt so the result can be tied to the helper that was tapped.
	 * Kept in the saved state, as the screen may be made again while the prompt is up.
	 */
	private var helper = ""

	override fun onCreate(s: Bundle?) {
		super.onCreate(s)
		helper = s?.getString("helper") ?: ""
	}

	override fun onSaveInstanceState(out: Bundle) {
		super.onSaveInstanceState(out)
		out.putString("helper", helper)
	}

	private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

	private fun text(value: String, size: Float, bold: Boolean = false) = TextView(this).apply {
		text = value
		textSize = size
		setPadding(0, dp(6), 0, dp(6))
		gravity = Gravity.START
		if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
	}

	private fun render() {
		val store = LinkStore.get(this)
		val root = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			setPadding(dp(24), dp(32), dp(24), dp(24))
		}
		root.addView(text(getString(R.string.help_me_title), 22f, bold = true))
		root.addView(text(getString(R.string.help_me_body), 15f))

		// Notice shown while the phone is locked.
		val locked = getSystemService(KeyguardManager::class.java).isKeyguardLocked
		if (locked) root.addView(text(getString(R.string.help_locked), 15f, bold = true))

		val helpers = store.helpers()
		if (helpers.isEmpty()) {
			root.addView(text(getString(R.string.help_no_helpers), 15f))
		}

		// Offer the overlay permission once there is a helper to ask.
		if (!Settings.canDrawOverlays(this) && helpers.isNotEmpty()) {
			root.addView(Button(this).apply {
				text = getString(R.string.help_overlay)
				setOnClickListener {
					// If no settings screen can handle the request, the tap does nothing instead
					// of crashing.
					runCatching {
						startActivity(Intent(
							Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:$packageName")))
					}
				}
			})
		}

		helpers.forEach { info ->
			root.addView(Button(this).apply {
				text = getString(R.string.help_with, info.name)
				setOnClickListener {
					helper = info.dev
					startActivityForResult(
						getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(), 7)
				}
			})
		}
		root.addView(Button(this).apply {
			text = getString(R.string.pair_done)
			setOnClickListener { finish() }
		})
		setContentView(ScrollView(this).apply { addView(root) })
	}

	@Deprecated("Activity result API kept simple here")
	override fun onActivityResult(req: Int, res: Int, data: Intent?) {
		super.onActivityResult(req, res, data)
		// Only request 7 is handled. A refusal or null data leaves the screen open so another
		// helper can be picked.
		if (req == 7 && res == RESULT_OK && data != null) {
			// The consent result and its intent go to a foreground service, which must be running
			// to use a screen capture projection.
			startForegroundService(Intent(this, HelpSessionService::class.java)
				.putExtra("code", res).putExtra("data", data)
				.putExtra("helper", helper))
			finish()
		}
	}
}
