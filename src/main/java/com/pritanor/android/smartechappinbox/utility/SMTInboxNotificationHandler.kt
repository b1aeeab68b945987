/*
 * Routes a click on an app inbox item that carries a link. In the foreground, the link, the custom
 * payload and the item payload go to the deep-link handler as a broadcast tagged with the inbox
 * source. In the background, the code sets a launched-from-notification flag in app preferences
 * and starts the app's launcher activity with the same data as extras. handleNotificationClick is
 * the public entry point, and launchAppOnNotificationClick serves only the background case.
 */
package com.pritanor.android.smartechappinbox.utility

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.pritanor.android.SMTActivityLifecycleCallback
import com.pritanor.android.deeplink.SMTDeepLinkHandler
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.preference.SMTPreferenceHelper

import org.json.JSONException
import org.json.JSONObject

object SMTInboxNotificationHandler {

    private val TAG = SMTInboxNotificationHandler::class.java.simpleName
    private val SMT_DEEPLINK_SOURCE_APP_INBOX = "AppInbox"

    fun handleNotificationClick(context: Context, itemLink: String?, customPayload: String?, inboxItemPayload: String?) {
        // A null or empty link returns here, so there is no broadcast and no launch, and both
        // payloads are dropped.
        if (itemLink.isNullOrEmpty()) {
            SMTLogger.i(TAG, "Deeplink is empty.")
            return
        }

        if (SMTActivityLifecycleCallback.getInstance().isAppInForeground()) {
            SMTDeepLinkHandler.smtSendBroadcast(
                context,
                SMTDeepLinkHandler.getSmtDeeplinkBroadcastIntent(context, itemLink, customPayload, inboxItemPayload, SMT_DEEPLINK_SOURCE_APP_INBOX),
                SMT_DEEPLINK_SOURCE_APP_INBOX
            )
        } else {
            // The flag is written before the activity is started.
            SMTPreferenceHelper.getAppPreferenceInstance(context, null).setBoolean("is_launched_from_notification", true)
            launchAppOnNotificationClick(context, itemLink, customPayload, inboxItemPayload)
        }
    }

    private fun launchAppOnNotificationClick(context: Context, itemLink: String?, customPayload: String?, inboxItemPayload: String?) {
        try {
            var launchIntent: Intent? = context.packageManager?.getLaunchIntentForPackage(context.packageName)
            // NEW_TASK together with CLEAR_TASK clears any existing task of the app, so the
            // launcher activity starts fresh at the root.
            launchIntent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            val extras = Bundle()
            itemLink?.let {
                // Each value is stored under two keys, and both keys carry the same string.
                extras.putString("clickDeepLinkPath", it)
                extras.putString("smtDeeplink", it)
            }

            customPayload?.let {
                // Parsing and re-serializing means malformed JSON throws here; it is logged and
                // left out, and the app is launched all the same.
                try {
                    val customPayloadValue = JSONObject(it).toString()
                    extras.putString("clickCustomPayload", customPayloadValue)
                    extras.putString("smtCustomPayload", customPayloadValue)
                } catch (e: JSONException) {
                    SMTLogger.printStackTrace(e)
                }
            }

            extras.putString("smtDeeplinkSource", SMT_DEEPLINK_SOURCE_APP_INBOX)
            try {
                inboxItemPayload?.let { extras.putString("smtPayload", it) }
            } catch (e: Throwable) {
                SMTLogger.printStackTrace(e)
            }
            launchIntent?.putExtras(extras)
            context.startActivity(launchIntent)
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

}
