/*
 * Robolectric test of the cold start. The launcher intent opens SplashScreen, which must start
 * MainActivity and finish; MainActivity's engine must then answer the maps channel and hold
 * GardatraPxPlugin. The shadow here empties MainApplication.onTerminate for each test class that
 * names it in its config. awaitInboxClickReceiver polls the application's registered receivers
 * until the inbox-click one appears.
 */
package com.renrovan.mobile

import android.content.Intent
import android.os.Looper
import gardatra.flutter.GardatraPxPlugin
import com.pritanor.gardatra_base.InboxClickReceiver
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplication
import java.time.Duration

/** Keeps the test JVM alive: MainApplication.onTerminate ends the process, and Robolectric calls it at teardown. */
@Implements(MainApplication::class)
class ShadowMainApplication : ShadowApplication() {
    /**
     * Robolectric runs this empty body in place of the real method.
     */
    @Implementation
    protected fun onTerminate() {}
}

/** The receiver MainApplication's TaskRunner thread registers for inbox clicks, waited for up to 5 s; null if none. */
fun awaitInboxClickReceiver(app: MainApplication): android.content.BroadcastReceiver? {
    val deadline = System.currentTimeMillis() + 5000
    // Checked every 20 ms until 5 s have passed; the first registration whose filter lists the
    // action is returned.
    while (System.currentTimeMillis() < deadline) {
        shadowOf(app).registeredReceivers.firstOrNull { it.intentFilter.hasAction("com.gardatra.EVENT_PN_INBOX_CLICK") }
            ?.let { return it.broadcastReceiver }
        Thread.sleep(20)
    }
    return null
}

/** The start as a user sees it, printed: launcher -> SplashScreen -> MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMainApplication::class])
class AppStartTest {
    @Test
    fun launcherOpensMainActivityWithChannelsPluginsAndInboxReceiver() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashScreen::class.java, launch).setup().get()
        println("start: ${splash.javaClass.simpleName} shows ${app.resources.getResourceEntryName(R.layout.activity_splash_screen)}")
        // Advances the main looper's clock by one second, so work the splash posted with a delay
        // up to then runs before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        // Built from the intent the splash started, so its extras reach MainActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val engine = (main as FlutterActivity).flutterEngine!!
        assertTrue(engine.dartExecutor.binaryMessenger.hasHandler("com.renrovan.maps_service_channel"))
        assertTrue(engine.plugins.has(GardatraPxPlugin::class.java))
        println("then: ${main.javaClass.simpleName} with channel com.renrovan.maps_service_channel and GardatraPxPlugin")
        var places: Any? = null
        // Only success stores the reply. An error or notImplemented leaves places null, whose text
        // "null" fails the check below.
        engine.dartExecutor.binaryMessenger.send("com.renrovan.maps_service_channel", "autoComplete", mapOf("keyword" to "lake"),
            object : MethodChannel.Result {
                override fun success(result: Any?) { places = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            })
        // Runs queued main-looper work so the reply reaches places before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(places.toString().contains("Hoan Kiem Lake"))
        println("autoComplete(lake) gives: $places")
        // A null result, meaning no receiver within 5 s, fails the is-check.
        assertTrue(awaitInboxClickReceiver(app) is InboxClickReceiver)
        println("and: inbox-click receiver InboxClickReceiver registered for com.gardatra.EVENT_PN_INBOX_CLICK")
    }
}
