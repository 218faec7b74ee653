/*
 * Stand-in for Android's SMS, MMS, call-log and contacts providers, which Robolectric does not
 * have. One ContentProvider over one SQLite database answers the queries the app makes:
 * content://sms (and sms/inbox, sms/sent), mms, mms/part, call_log/calls and the contacts'
 * phone_lookup. Tests fill it through ContentResolver.insert; the start installs it empty.
 * It also answers the SMS service's one question that Robolectric's SmsManager asks of it,
 * which subscription sends texts.
 */
package com.renmerel.phoneclone.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.os.ServiceManager
import android.provider.ContactsContract
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowServiceManager

class TelephonyStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, date INTEGER, type INTEGER)")
        db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, msg_box INTEGER)")
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, text TEXT)")
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER)")
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT)")
        return true
    }

    /** The table behind a uri, and the sms box it names (1 inbox, 2 sent). */
    private fun table(uri: Uri): Pair<String, Int?> {
        val first = uri.pathSegments.firstOrNull()
        return when (uri.authority) {
            "sms" -> "sms" to when (first) { "inbox" -> 1; "sent" -> 2; else -> null }
            "mms" -> (if (first == "part") "part" else "mms") to null
            "call_log" -> "calls" to null
            else -> "contacts" to null
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        if (uri.authority == ContactsContract.AUTHORITY && uri.pathSegments.firstOrNull() == "phone_lookup")
            return lookup(uri.lastPathSegment ?: "")
        val (t, box) = table(uri)
        val b = SQLiteQueryBuilder().apply { tables = t; if (box != null) appendWhere("type = $box") }
        return b.query(db, projection, selection, args, null, null, sort)
    }

    /** Contacts whose number ends in the same ten digits. */
    private fun lookup(number: String): Cursor {
        val want = number.filter(Char::isDigit).takeLast(10)
        val out = MatrixCursor(arrayOf(ContactsContract.PhoneLookup._ID))
        db.rawQuery("SELECT _id, number FROM contacts", null).use { c ->
            while (c.moveToNext())
                if (want.isNotEmpty() && c.getString(1).filter(Char::isDigit).takeLast(10) == want) out.addRow(arrayOf(c.getLong(0)))
        }
        return out
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (t, box) = table(uri)
        val v = ContentValues(values ?: ContentValues())
        if (box != null && !v.containsKey("type")) v.put("type", box)
        return ContentUris.withAppendedId(uri, db.insertOrThrow(t, null, v))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        db.update(table(uri).first, values, selection, args)

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = db.delete(table(uri).first, selection, args)

    override fun getType(uri: Uri): String? = null

    override fun shutdown() = db.close()

    companion object {
        /** Registers one provider, empty, under the four authorities. */
        fun install(): TelephonyStandIn {
            val p = Robolectric.setupContentProvider(TelephonyStandIn::class.java, "sms")
            for (a in listOf("mms", "call_log", ContactsContract.AUTHORITY)) ShadowContentResolver.registerProviderInternal(a, p)
            // Subscription 1 sends texts; no other question has an answer.
            val sms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, m, _ ->
                when {
                    m.name == "getPreferredSmsSubscription" -> 1
                    m.name == "asBinder" -> ServiceManager.getService("isms")
                    m.returnType == Boolean::class.javaPrimitiveType -> false
                    m.returnType == Int::class.javaPrimitiveType -> 0
                    else -> null
                }
            } as ISms
            ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)
            return p
        }
    }
}
