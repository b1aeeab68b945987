/*
 * Robolectric tests that drive the fenvalor method channel of a running MainActivity as the Dart
 * side would. They check the replies, the events the server received, the popups and the
 * notifications. Each test gets a fresh CdpServer, and startApp points the app at it, resets the
 * SDK's lifecycle singleton, builds the activity and sends config before any test body runs. call
 * waits for a reply, or for its absence, by idling the main looper; await and awaitEvent poll the
 * same way until a value appears. push feeds a message to the SDK's push service and returns the
 * one notification it added.
 */
package com.renrovan.mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import com.fenvalor.ActivityLifecycleCallbacks
import com.fenvalor.FenvalorSdk
import com.fenvalor.FenvalorSdkPushService
import com.fenvalor.MediaTemplate.WebviewPopupWindow
import com.fenvalor.R
import com.google.firebase.messaging.RemoteMessage
import com.fenvalor.server.CdpServer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The "fenvalor" channel as GeneratedPluginRegistrant joins it, and the CDP SDK behind it, against the CDP stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMainApplication::class])
class FenvalorPluginTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own server from the seed
     * file, and stopServer stops it afterwards.
     */
    private val server = CdpServer(File("stubs/com/fenvalor/server/cdp-seed.json"), 0).start()
    private lateinit var messenger: BinaryMessenger
    private lateinit var activity: ActivityController<MainActivity>
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startApp() {
        System.setProperty("fenvalor.server", server.url)
        // A new process each test: the SDK registers its activity callbacks once per process.
        ActivityLifecycleCallbacks::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Built after the server property is set and the singleton is cleared, so the app starts
        // against this test's server with no SDK instance left from an earlier test.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        messenger = activity.get().flutterEngine!!.dartExecutor.binaryMessenger
        // Config is sent without awaiting a reply, and call asserts that none arrives within 200
        // ms.
        call("config", mapOf("portalId" to "1001", "propsId" to "p-5", "applicationId" to "7"), expectReply = false)
    }

    @After
    fun stopServer() = server.stop()

    /** Sends a call as the Dart side does and waits for the reply: the value, "error:CODE" or "notImplemented". */
    private fun call(method: String, arguments: Map<String, Any?>? = null, expectReply: Boolean = true): Any? {
        // NONE is a private sentinel, so a success carrying null still counts as a reply.
        var reply: Any? = NONE
        messenger.send("fenvalor", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error:$errorCode" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // Waits up to 5000 ms for a reply that is expected, but only 200 ms to confirm that a
        // fire-and-forget call stays silent.
        val deadline = System.currentTimeMillis() + if (expectReply) 5000 else 200
        while (reply === NONE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        // Fails both ways: a missing reply when one is expected, and any reply when none is.
        assertEquals(expectReply, reply !== NONE)
        return reply
    }

    /**
     * Polls value every 10 ms, idling the main looper in between, and throws AssertionError("no
     * <what>") if the value stays null for 5 s.
     */
    private fun <T> await(what: String, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            value()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        throw AssertionError("no $what")
    }

    /**
     * Takes the most recent server event whose key field equals name ("en" for tracked events,
     * "event" for push opens) and copies it into an org.json object through its text.
     */
    private fun awaitEvent(name: String, key: String = "en"): JSONObject =
        await("event $name") { server.events.lastOrNull { it.get(key)?.asString == name }?.let { JSONObject(it.toString()) } }

    /** Posts a push as FCM hands it to the SDK's service and returns the notification it shows. */
    private fun push(data: Map<String, String>): Notification {
        // The notifications present before the push are recorded, so the one this push adds can be
        // picked out.
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        val before = manager.allNotifications
        // The base data has pushId p-1, a title and a body. Map plus lets the data argument
        // override any of them, for example with pushId p-2.
        Robolectric.buildService(FenvalorSdkPushService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf("pushId" to "p-1", "title" to "Lau nuong", "body" to "20% off tonight") + data).build())
        // single() fails when the push shows no notification or more than one.
        return (manager.allNotifications - before.toSet()).single()
    }

    /**
     * Inflates the RemoteViews under a FrameLayout so its views can be looked up.
     */
    private fun RemoteViews.show(): View = apply(app, FrameLayout(app))

    @Test
    fun configuredIdsAndCustomer() {
        assertEquals("1001", call("getPortalId"))
        assertEquals("p-5", call("getPropsId"))
        assertTrue((call("getPlatformVersion") as String).startsWith("Android "))
        assertEquals(FenvalorSdk.getDeviceStringId(), call("getDeviceId"))
        // setCustomerProperties sets the customer id that getCustomerId returns, and resetCustomer
        // clears it back to null.
        call("setCustomerProperties", mapOf("customerId" to "c-9"), expectReply = false)
        assertEquals("c-9", call("getCustomerId"))
        assertEquals(true, call("resetCustomer"))
        assertEquals(null, call("getCustomerId"))
        // The generated uid is kept so the end of the test can check it was not empty. setUid
        // replaces it, and resetUid then yields a value other than u-1.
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
        // The deep link is handled first; its utm_source and click_bc later appear in the tracked
        // event's extra.
        call("handleDeeplinkUrl", mapOf("url" to "renrovan://menu?utm_source=zalo&click_bc=b-3"), expectReply = false)
        // points is 5,000,000,000, past the Int range, so the event must carry it as a long. items
        // and eventProps carry nested lists and maps.
        call("track", mapOf("event" to mapOf("en" to "add_to_cart", "customerProps" to hashMapOf("customer_id" to "c-9"),
            "items" to arrayListOf(mapOf("sku" to "lau-1", "qty" to 2, "gift" to true)),
            "eventProps" to hashMapOf("vip" to true, "points" to 5_000_000_000L, "tags" to arrayListOf("lau", "nuong")))), expectReply = false)
        val event = awaitEvent("add_to_cart")
        assertEquals(true, event.getJSONObject("extra").getBoolean("vip"))
        // getLong checks that the full value came through, not a truncated one.
        assertEquals(5_000_000_000L, event.getJSONObject("extra").getLong("points"))
        assertEquals("nuong", event.getJSONObject("extra").getJSONArray("tags").getString(1))
        assertEquals("c-9", event.getJSONObject("dims").getJSONObject("customers").getString("customer_id"))
        assertEquals("lau-1", event.getJSONArray("items").getJSONObject(0).getString("sku"))
        assertEquals(true, event.getJSONArray("items").getJSONObject(0).getBoolean("gift"))
        assertEquals("zalo", event.getJSONObject("extra").getString("utm_source"))
        assertEquals("b-3", event.getJSONObject("extra").getString("click_bc"))
        // The customerProps sent with the event leave c-9 as the current customer.
        assertEquals("c-9", call("getCustomerId"))
        call("trackScreen", mapOf("name" to "menu", "title" to "Menu", "type" to "list"), expectReply = false)
        // trackScreen is reported as a view_screenview event whose screen_name is the name passed.
        assertEquals("menu", awaitEvent("view_screenview").getJSONObject("extra").getString("screen_name"))
    }

    @Test
    fun appInboxListsUpdatesCountsAndTellsNewMessages() {
        // The inbox is set up for destination 7 with a page limit of 2, so the seed's messages are
        // split into pages of two.
        call("appInboxInit", mapOf("destinationId" to "7", "audienceType" to "device"), expectReply = false)
        call("setPageLimit", mapOf("limit" to 2), expectReply = false)
        call("newMessageReceived", expectReply = false)
        // Page 1 lists m1 and m2, and page 2 lists m3. With an empty catalogId list all three are
        // paged, while ["orders"] gives only m2.
        val page1 = call("getMessage", mapOf("catalogId" to listOf<String>(), "page" to 1)) as List<*>
        assertEquals(listOf("m1", "m2"), page1.map { (it as Map<*, *>)["item_id"] })
        // By this point, the only calls sent to Dart are two onReceiveNewData notices.
        assertEquals(listOf("onReceiveNewData", "onReceiveNewData"), messenger.sentToDart.map { it.second.method })
        assertEquals(listOf("m3"), (call("getMessage", mapOf("catalogId" to listOf<String>(), "page" to 2)) as List<*>).map { (it as Map<*, *>)["item_id"] })
        assertEquals(listOf("m2"), (call("getMessage", mapOf("catalogId" to listOf("orders"), "page" to 1)) as List<*>).map { (it as Map<*, *>)["item_id"] })
        assertEquals(2, call("getUnreadMessageCount"))
        // Action codes 2 and 3 are applied to m1 and m2, and each call reports true.
        assertEquals(true, call("modifyAction", mapOf("messageId" to arrayListOf("m1"), "action" to 2)))
        assertEquals(true, call("modifyAction", mapOf("messageId" to arrayListOf("m2"), "action" to 3)))
        // The unread count is polled for up to 5 s, because it reaches 0 only once both actions
        // have been applied.
        val updated = System.currentTimeMillis() + 5000
        while (call("getUnreadMessageCount") != 0 && System.currentTimeMillis() < updated) Thread.sleep(20)
        assertEquals(0, call("getUnreadMessageCount"))
        // After action 3, m2 can no longer be looked up, and an empty map comes back.
        assertEquals(emptyMap<String, String>(), call("getMessageById", mapOf("messageId" to "m2")))
        val m3 = call("getMessageById", mapOf("messageId" to "m3")) as Map<*, *>
        assertEquals("New branch in Da Nang", m3["heading"])
        // Labels arrive as JSON strings, in the order promo, orders, news.
        assertEquals(listOf("promo", "orders", "news"), (call("getAllLabels") as List<*>).map { JSONObject(it as String).getString("catalogId") })
        // The server records opening m3's tracking_url as a click on m3, which is awaited for up
        // to 5 s.
        call("handleTrackingUrl", mapOf("trackingUrl" to m3["tracking_url"]), expectReply = false)
        val deadline = System.currentTimeMillis() + 5000
        while (server.clicks.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(listOf("m3"), server.clicks)
    }

    @Test
    fun readerSegmentAndMediaJson() {
        // An empty email gives INVALID_EMAIL, and an address the server does not know gives
        // READER_SEGMENT_ERROR. A known address gives a JSON string with segmentName.
        assertEquals("error:INVALID_EMAIL", call("getReaderSegment", mapOf("email" to "")))
        assertEquals("error:READER_SEGMENT_ERROR", call("getReaderSegment", mapOf("email" to "nobody@example.com")))
        assertEquals("loyal", JSONObject(call("getReaderSegment", mapOf("email" to "reader@example.com")) as String).getString("segmentName"))
        // With storyId 102 the media JSON names variant 2; without a storyId it names variant 1.
        assertEquals(2, JSONObject(call("getMediaJson", mapOf("event" to mapOf("en" to "open_story"), "storyId" to "102")) as String).getInt("variantId"))
        assertEquals(1, JSONObject(call("getMediaJson", mapOf("event" to mapOf("en" to "open_story"))) as String).getInt("variantId"))
    }

    @Test
    fun settingsAndPermission() {
        // setIsDelivery(false) turns isShowTemplate off, and enableLogging(true) sets the log
        // level to DEBUG.
        call("setIsDelivery", mapOf("value" to false), expectReply = false)
        assertEquals(false, FenvalorSdk.getInstance().isShowTemplate)
        call("enableLogging", mapOf("enable" to true), expectReply = false)
        assertEquals(FenvalorSdk.LogLevel.DEBUG, FenvalorSdk.getInstance().logLevel)
        call("setHandleChangeRouteTemplate", expectReply = false)
        // The request returns true and shows up as a POST_NOTIFICATIONS request on the activity.
        assertEquals(true, call("requestNotificationPermission"))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity.get()).lastRequestedPermission.requestedPermissions.toList())
        // A method the plug-in does not handle replies notImplemented.
        assertEquals("notImplemented", call("unknownMethod"))
        // The SDK's lifecycle callbacks see the activity being paused.
        activity.pause()
        assertTrue(ActivityLifecycleCallbacks.isActivityPaused())
    }

    @Test
    fun screenTrackingShowsTheDeliveredMediaTemplateUntilItsImpressionCap() {
        // Pausing and resuming produces a resume after config and before the screen is tracked.
        activity.pause().resume()
        call("trackScreen", mapOf("name" to "product", "title" to "Product", "type" to "detail"), expectReply = false)
        // The popup counts only once it is showing and holds the template web view.
        val popup = await("template popup") { shadowOf(app).latestPopupWindow?.takeIf { it.isShowing && it.contentView.findViewById<View>(R.id.fenvalorDialogWebView) != null } }
        val webView = popup.contentView.findViewById<WebView>(R.id.fenvalorDialogWebView)!!
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Lau nuong: 20% off tonight"))
        // One template view is recorded, for story 201, and its impression arrives as the click
        // view-201.
        assertEquals(201, server.templateViews.single().get("selected_story_id").asInt)
        await("impression") { server.clicks.firstOrNull { it == "view-201" } }
        // Robolectric loads no page, so onPageFinished is called by hand; the template's close
        // action is then posted through its JavaScript interface.
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        (shadowOf(webView).getJavascriptInterface("FenvalorAndroid") as WebviewPopupWindow.OSJavaScriptCodeModeInterface)
            .postMessage("""{"type":"mt.Action.close","data":{}}""")
        // The close action dismisses the popup.
        assertFalse(popup.isShowing)
        // Deliveries are cleared so the second trackScreen's delivery can be awaited on its own.
        server.deliveries.clear()
        call("trackScreen", mapOf("name" to "product", "title" to "Product", "type" to "detail"), expectReply = false)
        await("second delivery") { server.deliveries.takeIf { it.isNotEmpty() } }
        shadowOf(Looper.getMainLooper()).idle()
        // There is still only one template view: the delivery arrived, but story 201 was not shown
        // again.
        assertEquals(1, server.templateViews.size)
        // A template whose info carries no options is shown all the same.
        call("trackScreen", mapOf("name" to "cart", "title" to "Cart", "type" to "list"), expectReply = false)
        await("template without options") { shadowOf(app).latestPopupWindow?.takeIf { it.isShowing } }
        // The cart screen gets story 202.
        assertEquals(202, server.templateViews.last().get("selected_story_id").asInt)
    }

    @Test
    fun pushTemplatesAreRenderedAsNotifications() {
        // Granted first so the push service may post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val image = "${server.url}images/lau.png"
        // A basic push takes its title from the data, uses iconColor #E64A19 as the accent color,
        // and sets the image as the expanded picture.
        val basic = push(mapOf("image" to image, "iconColor" to "#E64A19"))
        assertEquals("Lau nuong", shadowOf(basic).contentTitle)
        assertEquals(Color.parseColor("#E64A19"), basic.color)
        assertTrue(basic.extras.containsKey(Notification.EXTRA_PICTURE))
        // Each template's data is paired with the layout its expanded view must use. small_image
        // aligned right uses the right-hand layout, and a two-slide carousel uses
        // auto_carousel_two.
        val forms = mapOf(
            mapOf("template" to "zero_bezel", "image" to image) to R.layout.zero_bezel,
            mapOf("template" to "timer") to R.layout.timer,
            mapOf("template" to "stylized_basic", "backgroundColor" to "#FFEB3B") to R.layout.style_basic,
            mapOf("template" to "small_image", "image" to image, "smallImageSettings" to """{"imageAlignment":"right"}""") to R.layout.layout_small_image_right,
            mapOf("template" to "simple_image_carousel", "imageCarouselSettings" to
                """{"slides":[{"imageUrl":"$image","url":"renrovan://lau"},{"imageUrl":"${server.url}images/nuong.png","url":"renrovan://nuong"}]}""") to R.layout.auto_carousel_two,
            mapOf("template" to "rating", "ratingSettings" to RATING) to R.layout.rating)
        for ((data, layout) in forms) {
            val big = push(data).bigContentView
            // The template name is the assertion message, so a failure names the form that broke.
            assertEquals(data["template"], layout, big.layoutId)
            assertEquals("Lau nuong", big.show().findViewById<TextView>(R.id.title)!!.text)
        }
        // mapOf keeps insertion order, so key 4 is the carousel and key 0 is zero_bezel. Their
        // images must have been downloaded into the views.
        val carousel = push(forms.keys.elementAt(4)).bigContentView.show()
        assertNotNull(carousel.findViewById<ImageView>(R.id.image22)!!.drawable)
        assertNotNull(push(forms.keys.elementAt(0)).bigContentView.show().findViewById<ImageView>(R.id.big_image)!!.drawable)
    }

    @Test
    fun ratingAStarAndOpeningThePushTracksItReportsItAndTellsTheOpenedHandler() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The handler is registered by class, so what it receives is collected in its companion
        // list.
        FenvalorSdk.getInstance().setNotificationOpenedHandler(OpenedHandler::class.java)
        val rating = push(mapOf("template" to "rating", "ratingSettings" to RATING))
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        // Tapping the fourth star re-renders the push; the updated notification is the one that
        // differs from the original.
        rating.bigContentView.show().findViewById<View>(R.id.star4)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val rated = (manager.allNotifications - rating).single()
        val stars = rated.bigContentView.show()
        // Star 4 shows as selected and star 5 as unselected, so four stars are filled.
        assertEquals(R.drawable.star_selected, shadowOf(stars.findViewById<ImageView>(R.id.star4)!!.drawable).createdFromResId)
        assertEquals(R.drawable.star_unselected, shadowOf(stars.findViewById<ImageView>(R.id.star5)!!.drawable).createdFromResId)
        // Opening SplashScreen with the intent saved in the content PendingIntent acts out the
        // user's tap on the push.
        Robolectric.buildActivity(SplashScreen::class.java, shadowOf(rated.contentIntent).savedIntent).setup()
        // The open yields a submit_rating event with rating 4, an opened event for p-1, and a call
        // to the opened handler with p-1's JSON.
        assertEquals("4", awaitEvent("submit_rating").getJSONObject("extra").getString("selected_rating"))
        assertEquals("p-1", awaitEvent("opened", "event").getString("pushId"))
        assertEquals("p-1", JSONObject(await("opened handler") { OpenedHandler.opened.firstOrNull() }).getString("pushId"))
    }

    @Test
    fun pushButtonsOpenTheirOwnUrl() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val rating = push(mapOf("template" to "rating", "ratingSettings" to RATING, "url" to "renrovan://menu",
            "actionButtons" to """{"button1":{"label":"Send","url":"renrovan://thanks"}}"""))
        rating.bigContentView.show().findViewById<View>(R.id.tVRatingConfirmation)!!.performClick()
        // The first started activity is run through SplashScreen, as a tap would run it.
        Robolectric.buildActivity(SplashScreen::class.java, shadowOf(app).nextStartedActivity).setup()
        // generateSequence drains the started activities until none remain and keeps the first
        // ACTION_VIEW.
        await("confirm url opened") { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW } }
            .let { assertEquals("renrovan://thanks", it.dataString) }
        // A button whose link no app opens leaves the push opened and reported, with nothing thrown.
        shadowOf(app).checkActivities(true)
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for an intent no
        // activity resolves. The push's only action is then sent directly, as a tap on Open would
        // send it.
        push(mapOf("pushId" to "p-2", "actionButtons" to """{"button1":{"label":"Open","url":"nohandler://x"}}""")).actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        // The open of p-2 still reaches the server as an opened event.
        await("p-2 opened") { server.events.firstOrNull { it.get("event")?.asString == "opened" && it.get("pushId")?.asString == "p-2" } }
    }

    /**
     * The list lives in the companion so the test can read what any instance received;
     * CopyOnWriteArrayList tolerates writes from another thread.
     */
    class OpenedHandler : FenvalorSdk.OSNotificationOpenedHandler {
        override fun notificationOpened(data: String) { opened.add(data) }
        companion object { val opened = CopyOnWriteArrayList<String>() }
    }

    private companion object {
        /**
         * RATING asks for a five-point scale of system star icons.
         */
        val NONE = Any()
        const val RATING = """{"type":"systemIcon","scale":5,"selectedIcon":"Star.Selected","unselectedIcon":"Star.Unselected"}"""
    }
}
