/*
 * Sends calls on the "gardatra_px" channel through the activity's engine messenger and checks what
 * they change in Hansel, HanselTracker.Pebble and HSLLogLevel, and what the plugin sends back
 * toward Dart. call flattens the reply to its value, "error:<code>" or "notImplemented".
 * lastToDart idles the main looper and gives the method and arguments of the newest message
 * recorded toward Dart; the tests answer that message's reply slot as Dart would. Order matters in
 * the first test: each listener is registered just before the Hansel event it should forward is
 * raised.
 */
package com.renrovan.mobile

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import io.hansel.core.logger.HSLLogLevel
import io.hansel.hanselsdk.Hansel
import io.hansel.ujmtracker.HanselTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The "gardatra_px" channel as GeneratedPluginRegistrant joins it, against the Hansel stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMainApplication::class])
class PxPluginTest {
    private val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.binaryMessenger

    private fun call(method: String, arguments: Any? = null): Any? {
        // Stays null when no reply comes, which is also what success(null) gives.
        var reply: Any? = null
        messenger.send("gardatra_px", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error:$errorCode" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    private fun lastToDart(): Pair<String, Any?> {
        shadowOf(Looper.getMainLooper()).idle()
        // last() throws when nothing has gone toward Dart yet.
        return messenger.sentToDart.last().let { it.second.method to it.second.arguments }
    }

    @Test
    fun dartCommandsReachHanselAndHanselReportsBackToDart() {
        call("initSDK")
        call("setUserId", "u-1")
        call("putAttributes", mapOf("tier" to "gold"))
        call("setScreenName", "menu")
        assertEquals(mapOf("userId" to "u-1", "attributes" to mapOf("tier" to "gold"), "screen" to "menu"), call("getInteractionMaps"))
        call("clearAttribute", "tier"); call("clearUserId"); call("clearScreenName")
        // After the clears the keys remain: userId and screen become null and attributes becomes
        // an empty map.
        assertEquals(mapOf("userId" to null, "attributes" to mapOf<String, Any>(), "screen" to null), call("getInteractionMaps"))

        call("registerPxActionListener", "buy")
        assertTrue(Hansel.performAction("buy"))
        assertEquals("onActionPerformed" to mapOf("action" to "buy"), lastToDart())
        call("registerPxDeeplinkListener")
        Hansel.openDeeplink("renrovan://menu")
        assertEquals("onLaunchUrl" to mapOf("url" to "renrovan://menu"), lastToDart())
        call("setPxInitializationListener")
        // onPxInitialized, with empty arguments, is already there right after the listener is set,
        // with initSDK having run earlier in this test.
        assertEquals("onPxInitialized" to mapOf<String, Any>(), lastToDart())
        call("registerPxInternalEventsListener")
        call("setScreenName", "cart")
        // With a properties map as the third element, logEvent answers the current screen data,
        // {"screen":"cart"}, and the internal-events listener forwards that data with the event
        // name in onEvent.
        assertEquals(mapOf("screen" to "cart"), call("logEvent", listOf("track", "purchase", hashMapOf("price" to 10))))
        assertEquals("onEvent" to mapOf("event" to "purchase", "hanselData" to mapOf("screen" to "cart")), lastToDart())
        // Without the properties map, or with no arguments at all, the answer is an empty map.
        assertEquals(mapOf<String, Any>(), call("logEvent", listOf("track", "purchase")))
        assertEquals(mapOf<String, Any>(), call("logEvent"))

        call("enableDebugLogs"); assertTrue(HSLLogLevel.debug.isEnabled())
        call("disableDebugLogs"); assertFalse(HSLLogLevel.debug.isEnabled())
        val screens = HanselTracker.Pebble.screenChanges
        // Whatever its arguments, onScreenChange adds exactly one to screenChanges.
        call("onScreenChange", mapOf("ignored" to 1))
        assertEquals(screens + 1, HanselTracker.Pebble.screenChanges)
        call("onWidgetFirstUpdate", mapOf("promptId" to "p-1", "y" to 10))
        assertEquals(mapOf("promptId" to "p-1", "y" to 10), HanselTracker.Pebble.anchor)
        // A scroll update replaces the whole anchor, so y goes from 10 to 40.
        call("onWidgetScrollUpdate", mapOf("promptId" to "p-1", "y" to 40))
        assertEquals(mapOf("promptId" to "p-1", "y" to 40), HanselTracker.Pebble.anchor)
        assertEquals("notImplemented", call("unknownMethod"))
    }

    @Test
    fun hanselAsksTheFlutterModuleAndTakesItsReplies() {
        val module = HanselTracker.flutterModule!!
        module.startScreenCapture("MainActivity", "1.0", "menu")
        // The activity name arrives in "act" with a trailing comma.
        assertEquals("startScreenCapture" to mapOf("av" to "1.0", "screen" to "menu", "act" to "MainActivity,"), lastToDart())
        messenger.sentToDart.last().third!!.success("png-1")
        assertEquals("png-1", HanselTracker.Pebble.capture)
        module.findAnchorWidget(hashMapOf("promptId" to "p-2"))
        assertEquals("findAnchorWidget" to mapOf("promptId" to "p-2"), lastToDart())
        messenger.sentToDart.last().third!!.success(mapOf("promptId" to "p-2", "x" to 5))
        assertEquals(mapOf("promptId" to "p-2", "x" to 5), HanselTracker.Pebble.anchor)
        // The same findAnchorWidget message is answered again with an empty map, which leaves the
        // earlier anchor in place.
        messenger.sentToDart.last().third!!.success(emptyMap<String, Any>())
        assertEquals(mapOf("promptId" to "p-2", "x" to 5), HanselTracker.Pebble.anchor)
    }
}
