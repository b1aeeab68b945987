/*
 * Stand-in for the push SDK (not served): the app's hook that receives each SDK payload to render.
 */
package com.pritanor.android.smartechpush.notification

interface SMTNotificationListener {
    fun getGardatraNotifications(payload: String, source: Int)
}
