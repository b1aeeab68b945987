/*
 * Stand-in for the push SDK's app inbox (not served). The inbox is on once the SDK is initialised;
 * a fetch reads the stored SDK pushes (those of the asked categories, when any are asked), keeps
 * them with the data provider and answers the request's callback: ALL gives the first page,
 * EARLIEST the pages shown so far and one more, LATEST the pages shown so far, newest first.
 */
package com.pritanor.android.smartechappinbox

import android.content.Context
import com.pritanor.android.Gardatra
import com.pritanor.android.smartechappinbox.db.SMTAppInboxDatabaseService
import com.pritanor.android.smartechappinbox.utility.SMTAppInboxRequestBuilder
import com.pritanor.android.smartechappinbox.utility.SMTInboxDataType
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageType
import java.lang.ref.WeakReference

class GardatraAppInbox private constructor(private val context: Context) {
    private var shown = 0

    fun isAppInboxEnabled(): Boolean = Gardatra.getInstance(WeakReference(context)).application != null

    fun getAppInboxMessages(request: SMTAppInboxRequestBuilder) {
        val callback = request.callback
        callback?.onInboxProgress()
        shown = when (request.type) {
            SMTInboxDataType.ALL -> request.limit
            SMTInboxDataType.EARLIEST -> shown + request.limit
            SMTInboxDataType.LATEST -> maxOf(shown, request.limit)
        }
        val stored = SMTAppInboxDatabaseService.getInstance(WeakReference(context))
            .getAllInboxMessages(SMTInboxMessageType.INBOX_MESSAGE.value)
        val messages = stored.filter { request.categories.isEmpty() || it.smtPayload.getAppInboxCategory() in request.categories }
            .take(shown).toCollection(ArrayList())
        SMTAppInboxDataProvider.getInstance(context).messages = messages
        callback?.onInboxSuccess(messages)
    }

    companion object {
        private var instance: GardatraAppInbox? = null

        @JvmStatic
        fun getInstance(context: WeakReference<Context>): GardatraAppInbox {
            val app = context.get()!!.applicationContext
            return instance?.takeIf { it.context === app } ?: GardatraAppInbox(app).also { instance = it }
        }
    }
}
