/*
 * Stand-in for the push SDK's inbox data provider (not served): it holds the messages the last
 * fetch gave, and lists the categories of the stored messages in the order they first appear.
 */
package com.pritanor.android.smartechappinbox

import android.content.Context
import com.pritanor.android.smartechappinbox.db.SMTAppInboxDatabaseService
import com.pritanor.android.smartechappinbox.network.model.SMTInboxCategory
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTAppInboxMessageType
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageType
import java.lang.ref.WeakReference

class SMTAppInboxDataProvider private constructor(private val context: Context) {
    var messages = ArrayList<SMTInboxMessageData>()

    fun getAppInboxMessage(type: SMTAppInboxMessageType): ArrayList<SMTInboxMessageData> = messages

    fun getCategory(): MutableList<SMTInboxCategory> =
        SMTAppInboxDatabaseService.getInstance(WeakReference(context))
            .getAllInboxMessages(SMTInboxMessageType.INBOX_MESSAGE.value)
            .map { it.smtPayload.getAppInboxCategory() }.filter { it.isNotEmpty() }.distinct()
            .mapIndexedTo(ArrayList()) { position, name -> SMTInboxCategory(name, false, position) }

    companion object {
        private var instance: SMTAppInboxDataProvider? = null

        @JvmStatic
        fun getInstance(context: Context): SMTAppInboxDataProvider {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: SMTAppInboxDataProvider(app).also { instance = it }
        }
    }
}
