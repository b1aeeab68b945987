/*
 * Receives the push SDK's "com.gardatra.EVENT_PN_INBOX_CLICK" broadcast, registered by
 * MainApplication through TaskRunner kind 20.
 */
package com.pritanor.gardatra_base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.pritanor.android.logger.SMTLogger

class e_2 : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        SMTLogger.d("receiver", "Got message and action is " + intent.action)
    }
}
