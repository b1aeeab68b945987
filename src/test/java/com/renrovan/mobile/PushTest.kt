/*
 * Runs the app's push paths with ShadowMainApplication as the application: the FCM service is
 * created through Robolectric and is given a data message and a new token directly, while the
 * inbox click arrives as a broadcast. The results are read back from the NotificationManager
 * shadow, from SmartPush, and from the messages the engine's messenger recorded toward Dart.
 */
package com.renrovan.mobile

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.pritanor.android.smartechpush.SmartPush
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference

/** Push from the app's start: FCM messages and tokens through the service, and the inbox-click broadcast. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMainApplication::class])
class PushTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    @Test
    fun sdkMessageIsRenderedThroughTheAppListener() {
        val payload = """{"trid":"t-1","title":"Lau nuong","message":"20% off tonight","channelId":"lau"}"""
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").addData("smtPayload", payload).build())
        // single() requires exactly one posted notification, and the payload's title, message and
        // channelId must become its title, text and channel.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
        assertEquals("Lau nuong", shadowOf(posted).contentTitle)
        assertEquals("20% off tonight", shadowOf(posted).contentText)
        assertEquals("lau", posted.channelId)
    }

    @Test
    fun newTokenIsReadBackAtStart() {
        service.onNewToken("fcm-token-7")
        assertEquals("fcm-token-7", SmartPush.getInstance(WeakReference(app)).fetchAlreadyGeneratedTokenFromFCM())
    }

    @Test
    fun inboxClickReachesDartAndItsAnswerClearsTheDeeplinkAction() {
        val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!
        awaitInboxClickReceiver(app)
        val prefs = app.getSharedPreferences("Deeplink_action", Context.MODE_PRIVATE)
        // The action is stored before the broadcast so that the test can see it cleared after Dart
        // answers.
        prefs.edit().putString("action", "inbox/t-1").apply()
        app.sendBroadcast(Intent("com.gardatra.EVENT_PN_INBOX_CLICK").setPackage(app.packageName)
            .putExtra("deeplink", "renrovan://inbox/t-1"))
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one message may have gone toward Dart, and its reply slot lets the test answer
        // as Dart would.
        val (channel, call: MethodCall, reply) = engine.dartExecutor.binaryMessenger.sentToDart.single()
        assertEquals("gardatra_base" to "onhandleDeeplinkAction", channel to call.method)
        assertEquals(mapOf("deeplink" to "renrovan://inbox/t-1"), call.arguments)
        reply!!.success(null)
        // Every key of Deeplink_action must be gone, not only "action".
        assertTrue(prefs.all.isEmpty())
    }
}
