/*
 * Sends calls on the "com.renrovan.maps_service_channel" channel through the engine messenger's
 * send, catches the reply in a MethodChannel.Result, and idles the main looper so the reply is in
 * place before the test reads it. The cases cover keyword autocomplete, place-id lookup, the
 * current location behind the fine-location permission, the notImplemented fallback, and what
 * onCreate leaves behind: Hansel's paired link and the sound notification channels.
 */
package com.renrovan.mobile

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import io.hansel.hanselsdk.Hansel
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MainActivity's maps channel as the Dart side reaches it, and the channels it creates. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMainApplication::class])
class MainActivityChannelTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity; the link in
     * this intent is the value Hansel.pairedLink must equal in the last test.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse("https://pair.example/device/42"))).setup().get()

    /** The reply, as "success" with its value, "error" with its code, or "notImplemented"; null when none came. */
    private fun call(method: String, arguments: Map<String, Any?>? = null): Pair<String, Any?>? {
        // Stays null if no Result method runs, and call then returns null.
        var reply: Pair<String, Any?>? = null
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send("com.renrovan.maps_service_channel", method, arguments,
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "success" to result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error" to errorCode }
                override fun notImplemented() { reply = "notImplemented" to null }
            })
        // Idling runs the tasks queued on the main looper, so a reply posted there is recorded
        // before the return instead of leaving reply null.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    @Test
    fun autoCompleteListsMatchingPlacesInVietnamOnly() {
        val (kind, value) = call("autoComplete", mapOf("keyword" to "market"))!!
        assertEquals("success", kind)
        // The reply is a map whose "result" holds the predictions as a JSON array string, each
        // item with a placeId and an address; the keyword "market" gives exactly one.
        val list = JSONArray((value as Map<*, *>)["result"] as String)
        assertEquals(1, list.length())
        assertEquals("vn-hcm-ben-thanh", list.getJSONObject(0).getString("placeId"))
        assertEquals("Ben Thanh Market, Le Loi, District 1, Ho Chi Minh City", list.getJSONObject(0).getString("address"))
        // A keyword with no match and an empty keyword both succeed with the string "[]", not an
        // error.
        assertEquals("success" to mapOf("result" to "[]"), call("autoComplete", mapOf("keyword" to "Grand Palace")))
        assertEquals("success" to mapOf("result" to "[]"), call("autoComplete", mapOf("keyword" to "")))
    }

    @Test
    fun placeIdGivesItsLatLongAndUnknownIdGivesNoSuccess() {
        assertEquals("success" to mapOf("success" to true, "lat" to 21.0287, "long" to 105.8523),
            call("getLongLatViaPlaceId", mapOf("placeId" to "vn-hn-hoan-kiem")))
        // An unknown id and a call without arguments also reply success, with the flag false and
        // both coordinates 0.0.
        assertEquals("success" to mapOf("success" to false, "lat" to 0.0, "long" to 0.0),
            call("getLongLatViaPlaceId", mapOf("placeId" to "nowhere")))
        assertEquals("success" to mapOf("success" to false, "lat" to 0.0, "long" to 0.0), call("getLongLatViaPlaceId"))
    }

    @Test
    fun currentLocationNeedsFineLocationPermission() {
        val location = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 16.06; longitude = 108.22 }
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .simulateLocation(location)
        // The simulated location is already there, but without ACCESS_FINE_LOCATION the reply is
        // the same zero failure; once the permission is granted, 16.06, 108.22 comes back.
        assertEquals("success" to mapOf("success" to false, "lat" to 0.0, "long" to 0.0), call("getCurrentLocation"))
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("success" to mapOf("success" to true, "lat" to 16.06, "long" to 108.22), call("getCurrentLocation"))
    }

    @Test
    fun otherMethodIsNotImplemented() {
        assertEquals("notImplemented" to null, call("geocode"))
    }

    @Test
    fun onCreatePairsHanselAndCreatesSoundChannelsInTheirGroup() {
        assertEquals("https://pair.example/device/42", Hansel.pairedLink)
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        assertEquals("testgroup", manager.getNotificationChannelGroup("customSoundGroup").name)
        for (id in listOf("chung1", "chung2", "lau", "nuong")) {
            val channel = manager.getNotificationChannel(id)
            assertEquals("customSoundGroup", channel.group)
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
            // Each channel's sound URI ends in the channel id, and a raw resource of that name
            // exists, since getIdentifier gives 0 when there is none.
            assertEquals(id, channel.sound.lastPathSegment)
            assertNotEquals(0, activity.resources.getIdentifier(id, "raw", activity.packageName))
        }
    }
}
