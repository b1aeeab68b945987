/*
 * Forwards every incoming push message and every refreshed device token to the push SDK, which
 * handles the message and registers the token.
 */
package com.renrovan.mobile

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pritanor.android.smartechpush.SmartPush

import java.lang.ref.WeakReference

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        SmartPush.getInstance(WeakReference(this)).handleRemotePushNotification(remoteMessage)
    }

    /**
     * The token is passed on each time it changes, so the SDK always holds the current one.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        SmartPush.getInstance(WeakReference(this)).setDevicePushToken(token)
    }
}
