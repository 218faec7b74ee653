/*
 * Builds the scam warnings settings screen in code from values read out of LinkStore, and rebuilds
 * the whole view tree on every resume so changes made elsewhere show up. Each checkbox change is
 * written back to the same store on a new thread, and the screen reads it again on the next
 * resume. The recent warnings come from a JSON array kept under one store key, and each entry
 * gives a category name and a time.
 */
package com.renmerel.phoneclone

import android.app.Activity
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.text.DateFormat
import java.util.Date

import org.json.JSONArray

/**
 * Settings screen for scam warnings: the on/off toggle, the kinds of
 * warnings that exist, which helpers and computers are told, and the
 * list of recent warnings.
 */
class WarningsActivity : Activity() {

	override fun onResume() {
		super.onResume()
		render()
	}

	private fun render() {
		val store = LinkStore.get(this)
		val root = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			setPadding(dp(24), dp(32), dp(24), dp(24))
		}
		root.addView(text(getString(R.string.warnings_title), 22f, bold = true))

		val toggle = CheckBox(this).apply {
			text = getString(R.string.warnings_on)
			textSize = 16f
			isChecked = ScamCheck.on(store)
			// Warnings are on unless the key holds "0".
			setOnCheckedChangeListener { _, checked ->
				Thread {
					// Checking the box removes the key instead of writing a value, so the store
					// holds an entry only while warnings are off.
					if (checked) store.remove("warnings:on")
					else store.put("warnings:on", "0")
				}.start()
			}
		}
		root.addView(toggle)
		root.addView(text(getString(R.string.warnings_honest), 14f))

		root.addView(text(getString(R.string.warnings_kinds), 16f, bold = true))
		for (category in ScamRules.Category.values()) {
			// Categories with no display text are left out of the list.
			val name = HelperHandler.categoryText(this, category.name) ?: continue
			root.addView(text("· " + getString(R.string.warnings_kind_line, name), 14f))
		}

		root.addView(text(getString(R.string.warnings_tell), 16f, bold = true))
		store.helpers().forEach { helper ->
			val line = getString(R.string.warnings_helper_line, helper.name,
				getString(if (helper.alerts.optBoolean("scam", true)) R.string.warnings_yes else R.string.warnings_no))
			root.addView(text(line, 14f))
		}
		// Per-computer opt-in for being told about warnings.
		store.computers().forEach { computer ->
			val check = CheckBox(this).apply {
				text = getString(R.string.warnings_tell_pc, computer.name)
				// Only the exact value "1" counts as opted in, so a missing key leaves the box
				// unchecked.
				isChecked = store.get("tellPc:" + computer.dev) == "1"
				setOnCheckedChangeListener { _, checked ->
					Thread {
						if (checked) store.put("tellPc:" + computer.dev, "1")
						else store.remove("tellPc:" + computer.dev)
					}.start()
				}
			}
			root.addView(check)
		}

		root.addView(text(getString(R.string.warnings_recent), 16f, bold = true))
		// A missing key is parsed as "[]", and text that is not a JSON array is caught and shown
		// as an empty list.
		val recent = runCatching { JSONArray(store.get("warnings:list") ?: "[]") }
			.getOrDefault(JSONArray())
		if (recent.length() == 0) {
			root.addView(text(getString(R.string.warnings_none), 14f))
		}
		val stamp = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
		for (i in 0 until recent.length()) {
			val entry = recent.getJSONObject(i)
			val category = HelperHandler.categoryText(this, entry.optString("category")) ?: ""
			// The "at" value is read as milliseconds, so an entry without it gives 0 and shows the
			// start of the epoch in local time. An unknown category leaves just the time stamp and
			// the colon.
			root.addView(text("${stamp.format(Date(entry.optLong("at")))}: $category", 14f))
		}

		root.addView(Button(this).apply {
			text = getString(R.string.pair_done)
			setOnClickListener { finish() }
		})
		setContentView(ScrollView(this).apply { addView(root) })
	}

	private fun text(value: String, size: Float, bold: Boolean = false) = TextView(this).apply {
		text = value
		textSize = size
		setPadding(0, dp(6), 0, dp(6))
		gravity = Gravity.START
		if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
	}

	/**
	 * Converts dp to pixels and truncates the result, so 24 at a density of 2.75 gives 66.
	 */
	private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
