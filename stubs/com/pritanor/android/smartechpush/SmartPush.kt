/*
 * Stand-in for the push SDK (not served). It keeps the device token in its preferences, creates
 * notification channels and groups in NotificationManager, and takes FCM messages whose data holds
 * the SDK's payload under "smtPayload" (a JSON object with title, message and an optional
 * channelId): it keeps them in the app inbox and hands them to the registered listener, or renders them itself when none is set.
 * Other messages are not the SDK's and are left alone.
 */
package com.pritanor.android.smartechpush

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import com.google.firebase.messaging.RemoteMessage
import com.pritanor.android.Gardatra
import com.pritanor.android.smartechappinbox.db.SMTAppInboxDatabaseService
import com.pritanor.android.smartechpush.notification.SMTNotificationListener
import com.pritanor.android.smartechpush.notification.channel.SMTNotificationChannel
import org.json.JSONObject
import java.lang.ref.WeakReference

class SmartPush private constructor(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val prefs = context.getSharedPreferences(Gardatra.PREFS, Context.MODE_PRIVATE)

    fun setSMTNotificationListener(listener: SMTNotificationListener?) {
        Companion.listener = listener
    }

    fun setDevicePushToken(token: String) {
        prefs.edit().putString(TOKEN, token).apply()
    }

    /** Reads back the token FCM gave before, null when none was given yet. */
    fun fetchAlreadyGeneratedTokenFromFCM(): String? = prefs.getString(TOKEN, null)

    /** Returns whether the message was the SDK's. */
    fun handleRemotePushNotification(message: RemoteMessage): Boolean {
        val payload = message.data[PAYLOAD] ?: return false
        SMTAppInboxDatabaseService.getInstance(WeakReference(context)).insertInboxMessage(payload)
        val current = listener
        if (current != null) current.getGardatraNotifications(payload, SOURCE_FCM) else renderNotification(payload, SOURCE_FCM)
        return true
    }

    fun renderNotification(payload: String, source: Int) {
        val json = JSONObject(payload)
        val channelId = json.optString("channelId", DEFAULT_CHANNEL)
        if (manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = android.app.Notification.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(json.optString("title"))
            .setContentText(json.optString("message"))
            .setAutoCancel(true)
            .build()
        manager.notify(json.optString("trid", payload).hashCode(), notification)
    }

    fun createNotificationChannelGroup(groupId: String, groupName: CharSequence) {
        manager.createNotificationChannelGroup(NotificationChannelGroup(groupId, groupName))
    }

    fun createNotificationChannel(channel: SMTNotificationChannel) {
        val androidChannel = NotificationChannel(channel.channelId, channel.channelName, channel.importance)
        androidChannel.description = channel.description
        androidChannel.group = channel.groupId
        channel.soundName?.let { sound ->
            val uri = Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/raw/$sound")
            androidChannel.setSound(uri, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        }
        manager.createNotificationChannel(androidChannel)
    }

    companion object {
        const val PAYLOAD = "smtPayload"
        const val SOURCE_FCM = 1
        private const val TOKEN = "pushToken"
        private const val DEFAULT_CHANNEL = "smt_default"
        private var listener: SMTNotificationListener? = null

        @JvmStatic
        fun getInstance(context: WeakReference<Context>): SmartPush = SmartPush(context.get()!!.applicationContext)
    }
}
