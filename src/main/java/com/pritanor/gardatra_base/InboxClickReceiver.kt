/*
 * Receives the push SDK's "com.gardatra.EVENT_PN_INBOX_CLICK" broadcast, registered by
 * MainApplication through TaskRunner kind 20, and hands the clicked message's extras to the Dart
 * side as "onhandleDeeplinkAction" on the gardatra_base channel; ChannelResultHandler(0) takes the
 * reply. With no engine attached the click is only logged.
 */
package com.pritanor.gardatra_base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.pritanor.android.logger.SMTLogger

class InboxClickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        SMTLogger.d("receiver", "Got message and action is " + intent.action)
        val extras = intent.extras
        val payload = HashMap<String, Any?>()
        extras?.keySet()?.forEach { payload[it] = extras.get(it) }
        GardatraHelper.attached?.channel?.invokeMethod("onhandleDeeplinkAction", payload, ChannelResultHandler(0))
    }
}
