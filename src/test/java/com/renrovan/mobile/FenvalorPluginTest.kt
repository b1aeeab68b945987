package com.renrovan.mobile

import android.os.Looper
import com.fenvalor.FenvalorSdk
import com.fenvalor.server.CdpServer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The "fenvalor" channel as GeneratedPluginRegistrant joins it, against the CDP stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMainApplication::class])
class FenvalorPluginTest {
    private val server = CdpServer(File("stubs/com/fenvalor/server/cdp-seed.json"), 0).start()
    private lateinit var messenger: BinaryMessenger

    @Before
    fun startApp() {
        System.setProperty("fenvalor.server", server.url)
        messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.binaryMessenger
        call("config", mapOf("portalId" to "1001", "propsId" to "p-5", "applicationId" to "7"), expectReply = false)
    }

    @After
    fun stopServer() = server.stop()

    /** Sends a call as the Dart side does and waits for the reply: the value, "error:CODE" or "notImplemented". */
    private fun call(method: String, arguments: Map<String, Any?>? = null, expectReply: Boolean = true): Any? {
        var reply: Any? = NONE
        messenger.send("fenvalor", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error:$errorCode" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        val deadline = System.currentTimeMillis() + if (expectReply) 5000 else 200
        while (reply === NONE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        assertEquals(expectReply, reply !== NONE)
        return reply
    }

    private fun awaitEvent(name: String): JSONObject {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            server.events.lastOrNull { it.get("en")?.asString == name }?.let { return JSONObject(it.toString()) }
            Thread.sleep(10)
        }
        throw AssertionError("no event $name")
    }

    @Test
    fun configuredIdsAndCustomer() {
        assertEquals("1001", call("getPortalId"))
        assertEquals("p-5", call("getPropsId"))
        assertTrue((call("getPlatformVersion") as String).startsWith("Android "))
        assertEquals(FenvalorSdk.getDeviceStringId(), call("getDeviceId"))
        call("setCustomerProperties", mapOf("customerId" to "c-9"), expectReply = false)
        assertEquals("c-9", call("getCustomerId"))
        assertEquals(true, call("resetCustomer"))
        assertEquals(null, call("getCustomerId"))
        val uid = call("getUid") as String
        call("setUid", mapOf("uid" to "u-1"), expectReply = false)
        assertEquals("u-1", call("getUid"))
        assertEquals(true, call("resetUid"))
        assertNotEquals("u-1", call("getUid"))
        assertNotEquals("", uid)
        assertEquals("", call("getPushUid"))
    }

    @Test
    fun trackSendsTheEventWithItsPropertiesAndDeeplinkCampaign() {
        call("handleDeeplinkUrl", mapOf("url" to "renrovan://menu?utm_source=zalo&click_bc=b-3"), expectReply = false)
        call("track", mapOf("event" to mapOf("en" to "add_to_cart", "customerProps" to hashMapOf("customer_id" to "c-9"),
            "items" to arrayListOf(mapOf("sku" to "lau-1", "qty" to 2)))), expectReply = false)
        val event = awaitEvent("add_to_cart")
        assertEquals("c-9", event.getJSONObject("dims").getJSONObject("customers").getString("customer_id"))
        assertEquals("lau-1", event.getJSONArray("items").getJSONObject(0).getString("sku"))
        assertEquals("zalo", event.getJSONObject("extra").getString("utm_source"))
        assertEquals("b-3", event.getJSONObject("extra").getString("click_bc"))
        assertEquals("c-9", call("getCustomerId"))
        call("trackScreen", mapOf("name" to "menu", "title" to "Menu", "type" to "list"), expectReply = false)
        assertEquals("menu", awaitEvent("view_screenview").getJSONObject("extra").getString("screen_name"))
    }

    @Test
    fun appInboxListsUpdatesCountsAndTellsNewMessages() {
        call("appInboxInit", mapOf("destinationId" to "7", "audienceType" to "device"), expectReply = false)
        call("setPageLimit", mapOf("limit" to 2), expectReply = false)
        call("newMessageReceived", expectReply = false)
        val page1 = call("getMessage", mapOf("catalogId" to listOf<String>(), "page" to 1)) as List<*>
        assertEquals(listOf("m1", "m2"), page1.map { (it as Map<*, *>)["item_id"] })
        assertEquals(listOf("onReceiveNewData", "onReceiveNewData"), messenger.sentToDart.map { it.second.method })
        assertEquals(listOf("m3"), (call("getMessage", mapOf("catalogId" to listOf<String>(), "page" to 2)) as List<*>).map { (it as Map<*, *>)["item_id"] })
        assertEquals(listOf("m2"), (call("getMessage", mapOf("catalogId" to listOf("orders"), "page" to 1)) as List<*>).map { (it as Map<*, *>)["item_id"] })
        assertEquals(2, call("getUnreadMessageCount"))
        assertEquals(true, call("modifyAction", mapOf("messageId" to arrayListOf("m1"), "action" to 2)))
        assertEquals(true, call("modifyAction", mapOf("messageId" to arrayListOf("m2"), "action" to 3)))
        val updated = System.currentTimeMillis() + 5000
        while (call("getUnreadMessageCount") != 0 && System.currentTimeMillis() < updated) Thread.sleep(20)
        assertEquals(0, call("getUnreadMessageCount"))
        assertEquals(emptyMap<String, String>(), call("getMessageById", mapOf("messageId" to "m2")))
        val m3 = call("getMessageById", mapOf("messageId" to "m3")) as Map<*, *>
        assertEquals("New branch in Da Nang", m3["heading"])
        assertEquals(listOf("promo", "orders", "news"), (call("getAllLabels") as List<*>).map { JSONObject(it as String).getString("catalogId") })
        call("handleTrackingUrl", mapOf("trackingUrl" to m3["tracking_url"]), expectReply = false)
        val deadline = System.currentTimeMillis() + 5000
        while (server.clicks.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(listOf("m3"), server.clicks)
    }

    @Test
    fun readerSegmentAndMediaJson() {
        assertEquals("error:INVALID_EMAIL", call("getReaderSegment", mapOf("email" to "")))
        assertEquals("error:READER_SEGMENT_ERROR", call("getReaderSegment", mapOf("email" to "nobody@example.com")))
        assertEquals("loyal", JSONObject(call("getReaderSegment", mapOf("email" to "reader@example.com")) as String).getString("segmentName"))
        assertEquals(2, JSONObject(call("getMediaJson", mapOf("event" to mapOf("en" to "open_story"), "storyId" to "102")) as String).getInt("variantId"))
        assertEquals(1, JSONObject(call("getMediaJson", mapOf("event" to mapOf("en" to "open_story"))) as String).getInt("variantId"))
    }

    @Test
    fun settingsAndPermission() {
        call("setIsDelivery", mapOf("value" to false), expectReply = false)
        assertEquals(false, FenvalorSdk.getInstance().isShowTemplate)
        call("enableLogging", mapOf("enable" to true), expectReply = false)
        assertEquals(FenvalorSdk.LogLevel.DEBUG, FenvalorSdk.getInstance().logLevel)
        call("setHandleChangeRouteTemplate", expectReply = false)
        assertEquals(true, call("requestNotificationPermission"))
        assertEquals("notImplemented", call("unknownMethod"))
    }

    private companion object { val NONE = Any() }
}
