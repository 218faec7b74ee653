package com.renmerel.phoneclone

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import org.json.JSONObject

/** Commands from linked computers, and the contacts check the guards share. */
object CommandHandler {

    /** Whether the number is in the contacts; false for a blank number or unreadable contacts. */
    fun isContact(ctx: Context, number: String?): Boolean {
        if (number.isNullOrBlank()) return false
        return runCatching {
            ctx.contentResolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                arrayOf(ContactsContract.PhoneLookup._ID), null, null, null
            )?.use { it.moveToFirst() } ?: false
        }.getOrDefault(false)
    }

    /** A send command's result goes back to the computer that sent it; other types are ignored. */
    fun fromComputer(ctx: Context, store: LinkStore, c: LinkStore.Computer, p: JSONObject) {
        when (p.optString("t")) {
            "send" -> store.enqueue(c.dev, SendHandler.handle(ctx, store, c, p.optString("id"), p))
        }
    }
}
