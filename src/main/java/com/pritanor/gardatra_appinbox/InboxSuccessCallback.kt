/*
 * Answers a Flutter method call with app inbox messages serialized to JSON by Gson, using the
 * delivered list when it has entries and otherwise the inbox-type messages held by the plugin's
 * smartAppInbox.
 */
package com.pritanor.gardatra_appinbox

import io.flutter.plugin.common.MethodChannel

import com.google.gson.Gson
import com.pritanor.android.smartechappinbox.network.listeners.SMTInboxCallback
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTAppInboxMessageType

class InboxSuccessCallback(
    private val result: MethodChannel.Result,
    private val plugin: GardatraAppinboxPlugin
) : SMTInboxCallback {
    override fun onInboxSuccess(messages: List<SMTInboxMessageData?>?) {
        if (!messages.isNullOrEmpty() && messages.size > 0) {
            result.success(Gson().toJson(messages))
        } else {
            // No messages delivered: fall back to the inbox messages the SDK already holds
            val messages = plugin.smartAppInbox.getAppInboxMessages(SMTAppInboxMessageType.INBOX_MESSAGE)
            result.success(Gson().toJson(messages))
        }
    }

    override fun onInboxProgress() {

    }

    /**
     * Neither this nor onInboxProgress calls result, so a failed fetch leaves the Dart-side call
     * without a reply.
     */
    override fun onInboxFail() {

    }
}
