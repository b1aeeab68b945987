/*
 * Stand-in for the push SDK's inbox event recorder (not served): a viewed, clicked or deleted event
 * moves the stored message to that status and is logged; a deleted one also leaves what the data
 * provider holds from the last fetch.
 */
package com.pritanor.android.smartechappinbox.helpers

import android.content.Context
import com.pritanor.android.smartechappinbox.SMTAppInboxDataProvider
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.db.SMTAppInboxDatabaseService
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageStatus
import java.lang.ref.WeakReference

class SMTAppInboxEventRecorder private constructor(private val context: Context) {

    fun recordInboxEvent(tridOriginal: String, deeplink: String?, status: Int, identity: String?) {
        val name = SMTInboxMessageStatus.entries.first { it.value == status }.status
        SMTAppInboxDatabaseService.getInstance(WeakReference(context)).updateStatus(tridOriginal, name)
        if (status == SMTInboxMessageStatus.DELETED.value) {
            SMTAppInboxDataProvider.getInstance(context).messages.removeAll { it.smtPayload.tridOriginal == tridOriginal }
        }
        SMTLogger.i("SMTAppInboxEventRecorder", "$tridOriginal $name ${deeplink ?: ""}")
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = SMTAppInboxEventRecorder(context.applicationContext)
    }
}
