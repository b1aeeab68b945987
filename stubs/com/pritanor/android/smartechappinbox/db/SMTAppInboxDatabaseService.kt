/*
 * Stand-in for the push SDK's inbox database (not served): an SQLite table of the SDK pushes the
 * device received, newest first, with the status each has reached. Dismissed messages stay out of
 * every list.
 */
package com.pritanor.android.smartechappinbox.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.network.model.SMTInboxPayload
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageStatus
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageType
import java.lang.ref.WeakReference

class SMTAppInboxDatabaseService private constructor(private val context: Context) :
    SQLiteOpenHelper(context, "smt_app_inbox.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE inbox (trid TEXT PRIMARY KEY, original TEXT, type INTEGER, payload TEXT, status TEXT, received INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** Keeps an SDK push's payload; its tridOriginal is its trid unless the push names one. */
    fun insertInboxMessage(payload: String) {
        val json = JsonParser.parseString(payload).asJsonObject
        val trid = json.get("trid")?.asString ?: return
        if (!json.has("tridOriginal")) json.addProperty("tridOriginal", trid)
        writableDatabase.insertWithOnConflict("inbox", null, ContentValues().apply {
            put("trid", trid)
            put("original", json.get("tridOriginal").asString)
            put("type", SMTInboxMessageType.INBOX_MESSAGE.value)
            put("payload", json.toString())
            put("status", SMTInboxMessageStatus.DELIVERED.status)
            put("received", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getAllInboxMessages(type: Int): ArrayList<SMTInboxMessageData> {
        val messages = ArrayList<SMTInboxMessageData>()
        val gson = Gson()
        readableDatabase.rawQuery(
            "SELECT payload, status FROM inbox WHERE type = ? AND status != ? ORDER BY received DESC, rowid DESC",
            arrayOf(type.toString(), SMTInboxMessageStatus.DELETED.status)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val payload = gson.fromJson(cursor.getString(0), SMTInboxPayload::class.java)
                payload.status = cursor.getString(1)
                messages.add(SMTInboxMessageData(payload))
            }
        }
        return messages
    }

    fun updateStatus(tridOriginal: String, status: String) {
        writableDatabase.execSQL(
            "UPDATE inbox SET status = ? WHERE original = ?", arrayOf(status, tridOriginal)
        )
    }

    companion object {
        private var instance: SMTAppInboxDatabaseService? = null

        @JvmStatic
        fun getInstance(context: WeakReference<Context>): SMTAppInboxDatabaseService {
            val app = context.get()!!.applicationContext
            return instance?.takeIf { it.context === app } ?: SMTAppInboxDatabaseService(app).also { instance = it }
        }
    }
}
