/*
 * Stand-in for the push SDK's deeplink handler (not served): a deeplink goes to the app as the
 * SDK's "com.gardatra.EVENT_PN_INBOX_CLICK" broadcast, with the keys the app's launch extras use.
 */
package com.pritanor.android.deeplink

import android.content.Context
import android.content.Intent
import com.pritanor.android.logger.SMTLogger

object SMTDeepLinkHandler {
    fun getSmtDeeplinkBroadcastIntent(context: Context, deeplink: String?, customPayload: String?, payload: String?, source: String): Intent =
        Intent("com.gardatra.EVENT_PN_INBOX_CLICK").setPackage(context.packageName)
            .putExtra("smtDeeplink", deeplink)
            .putExtra("smtCustomPayload", customPayload)
            .putExtra("smtPayload", payload)
            .putExtra("smtDeeplinkSource", source)

    fun smtSendBroadcast(context: Context, intent: Intent, source: String) {
        SMTLogger.i("SMTDeepLinkHandler", "Deeplink from $source")
        context.sendBroadcast(intent)
    }
}
