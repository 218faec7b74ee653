/*
 * Builds a consent screen that lets the helper named in the intent control the phone, and picks
 * what to show from the add-on check in the companion. Only the ok state offers a button, which
 * starts HelpSessionService with the control-on action and then closes the screen. The other
 * states explain what is missing, and the off state also links to accessibility settings. The
 * layout is rebuilt in onResume, so coming back from settings runs the add-on check again.
 */
package com.renmerel.phoneclone.screen

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.renmerel.phoneclone.R

/**
 * Asks the user to allow a helper to control the phone. Control needs
 * the add-on app, signed with the same key and with its accessibility
 * service enabled; otherwise the screen explains what is missing.
 */
class ControlConsentActivity : Activity() {

	override fun onResume() {
		super.onResume()
		// With no "helper" extra, the name shows as an empty string.
		val dev = intent?.getStringExtra("helper") ?: ""
		val density = resources.displayMetrics.density
		val root = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			setPadding((24 * density).toInt(), (32 * density).toInt(),
				(24 * density).toInt(), (24 * density).toInt())
		}
		root.addView(TextView(this).apply {
			text = getString(R.string.control_title, dev)
			textSize = 22f
		})
		root.addView(TextView(this).apply {
			text = getString(R.string.control_body, dev)
			textSize = 16f
			setPadding(0, (12 * density).toInt(), 0, (12 * density).toInt())
		})

		when (addOnState(this)) {
			"missing" -> root.addView(TextView(this).apply {
				text = getString(R.string.control_missing)
				textSize = 16f
			})
			"wrong" -> root.addView(TextView(this).apply {
				text = getString(R.string.control_wrong)
				textSize = 16f
			})
			"off" -> {
				root.addView(TextView(this).apply {
					text = getString(R.string.control_off)
					textSize = 16f
				})
				root.addView(Button(this).apply {
					text = getString(R.string.control_open_settings)
					setOnClickListener {
						startActivity(
							Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS))
					}
				})
			}
			else -> root.addView(Button(this).apply {
				text = getString(R.string.control_allow, dev)
				setOnClickListener {
					startService(Intent(this@ControlConsentActivity, HelpSessionService::class.java)
						.setAction(HelpSessionService.ACTION_CONTROL_ON))
					finish()
				}
			})
		}

		root.addView(Button(this).apply {
			text = getString(R.string.consent_no)
			setOnClickListener { finish() }
		})
		setContentView(root)
	}

	companion object {
		const val ADDON = "com.renmerel.phoneclone.helpcontrol"

		/** missing (add-on not installed) / wrong (signatures differ) / off (service not enabled) / ok */
		fun addOnState(ctx: Context): String {
			val pm = ctx.packageManager
			val info = runCatching { pm.getPackageInfo(ADDON, 0) }
			// getPackageInfo throws when the package is not installed, and runCatching turns that
			// into a failure.
			if (info.isFailure) return "missing"
			// Only an exact certificate match passes. Any other result, including either package
			// being unsigned, gives wrong.
			if (pm.checkSignatures(ADDON, ctx.packageName) != PackageManager.SIGNATURE_MATCH) return "wrong"
			// FEEDBACK_ALL_MASK asks for enabled services of every feedback type, so the add-on is
			// found whatever type it declares.
			val enabled = ctx.getSystemService(AccessibilityManager::class.java)
				.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
			// Any enabled service from the add-on package counts, whatever its class name.
			val bound = enabled.any { it.resolveInfo.serviceInfo.packageName == ADDON }
			return if (bound) "ok" else "off"
		}
	}
}
