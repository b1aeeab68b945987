/*
 * Robolectric tests that feed smtPayload pushes through MyFirebaseMessagingService and then open
 * the push SDK's SMTInboxFragment on a plain AppCompatActivity. They read the list from its
 * RecyclerView and each message's stored status from SMTAppInboxDatabaseService. They check what
 * taps, swipes, carousel arrows, load-more and the category filter do. A fresh CdpServer serves
 * the carousel images and is stopped after each test.
 */
package com.renrovan.mobile

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.fenvalor.server.CdpServer
import com.google.android.material.chip.ChipGroup
import com.google.firebase.messaging.RemoteMessage
import com.pritanor.android.smartechappinbox.R
import com.pritanor.android.smartechappinbox.db.SMTAppInboxDatabaseService
import com.pritanor.android.smartechappinbox.views.fragment.SMTInboxFragment
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.lang.ref.WeakReference

/** The push SDK's inbox screen over the SDK pushes the app received from its start. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMainApplication::class])
class InboxTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val server = CdpServer(File("stubs/com/fenvalor/server/cdp-seed.json"), 0).start()
    /**
     * Only built here; openInbox sets it up, so tests can later pause or stop it.
     */
    private val host = Robolectric.buildActivity(AppCompatActivity::class.java)

    @After
    fun stop() = server.stop()

    /**
     * Each payload is sent as a separate message carrying it as smtPayload, handled by a new
     * service instance.
     */
    private fun push(vararg payloads: String) = payloads.forEach {
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").addData("smtPayload", it).build())
    }

    private fun plain(trid: String, title: String, category: String = "food") =
        """{"trid":"$trid","title":"$title","message":"$title tonight","appInboxCategory":"$category","deeplink":"renrovan://inbox/$trid"}"""

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openInbox(screen: ActivityController<AppCompatActivity> = host): RecyclerView {
        val activity = screen.setup().get()
        // commitNow adds the fragment synchronously, and the idle lets its posted work finish
        // before the list is returned.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, SMTInboxFragment()).commitNow()
        idle()
        return activity.findViewById(R.id.notifications_list)
    }

    private fun awaitImages(row: View, progress: Int) {
        val deadline = System.currentTimeMillis() + 5000
        // The progress view stays visible while images load; it is polled every 20 ms for up to 5
        // s.
        while (row.findViewById<View>(progress).visibility == View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * Collects the texts of all TextViews under view, depth first and in child order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Takes the first text of each visible row as its title.
     */
    private fun titles(list: RecyclerView) = (0 until list.childCount).map { texts(list.getChildAt(it)).first() }

    /**
     * Maps each stored message's trid to its status.
     */
    private fun stored() = SMTAppInboxDatabaseService.getInstance(WeakReference(app)).getAllInboxMessages(1)
        .associate { it.smtPayload.trid to it.smtPayload.status }

    @Test
    fun listsReceivedPushesMarksShownOnesViewedAndSwipeDeletes() {
        push(plain("t-1", "Lau"), plain("t-2", "Nuong"))
        val list = openInbox()
        // Newest first, so t-2 appears above t-1; showing them marks both as viewed.
        assertEquals(listOf("Nuong", "Lau"), titles(list))
        assertEquals(mapOf("t-2" to "viewed", "t-1" to "viewed"), stored())

        // ItemTouchHelper is an item decoration at index 1. Its private mCallback is read so a
        // swipe can be run without a touch gesture.
        val swipe = list.getItemDecorationAt(1) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(swipe) as ItemTouchHelper.Callback
        // A left swipe on row 0 deletes Nuong from both the list and the database.
        callback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        idle()
        assertEquals(listOf("Lau"), titles(list))
        assertEquals(mapOf("t-1" to "viewed"), stored())
        // A second screen lists only Lau, so the delete was stored.
        assertEquals(listOf("Lau"), titles(openInbox(Robolectric.buildActivity(AppCompatActivity::class.java))))

        // The last message swiped away takes its category with it: the filter then offers none.
        callback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        idle()
        host.get().findViewById<View>(R.id.toolbar_option_menu).performClick()
        idle()
        // The filter popup's list has no entries once no messages are left.
        assertEquals(0, (shadowOf(app).latestPopupWindow.contentView as RecyclerView).adapter!!.itemCount)
    }

    @Test
    fun portraitCarouselDownloadsItsImagesPagesAndItemTapReachesDart() {
        // Building MainActivity attaches GardatraHelper, and awaiting the receiver makes sure the
        // item tap can reach Dart.
        val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!
        awaitInboxClickReceiver(app)
        val items = listOf("A" to "lau.png", "B" to "nuong.png", "C" to "lau.png").joinToString(",") { (title, image) ->
            """{"imgTitle":"$title","imgMsg":"$title msg","imgUrl":"${server.url}images/$image","imgDeeplink":"renrovan://dish/$title"}"""
        }
        // Three items: A and C use lau.png, and B uses nuong.png.
        push("""{"trid":"c-1","type":"carousel_portrait","title":"Menu","message":"Three dishes","carousel":[$items]}""")
        val row = openInbox().getChildAt(0)
        awaitImages(row, R.id.left_loading_progressBar)
        assertNotNull(row.findViewById<ImageView>(R.id.iv_portrait_right_carousel_image).drawable)
        fun page() = listOf(R.id.tv_portrait_left_carousel_title, R.id.tv_portrait_right_carousel_title).map { row.findViewById<TextView>(it).text.toString() }
        // Two items per page, with A on the left and B on the right.
        assertEquals(listOf("A", "B"), page())

        // The right arrow moves one step and wraps around, giving C and A.
        row.findViewById<View>(R.id.iv_portrait_right_carousel_arrow).performClick()
        assertEquals(listOf("C", "A"), page())
        // Tapping the left item, C, sends onhandleDeeplinkAction on gardatra_base with C's deep
        // link and AppInbox as the source, and marks c-1 as clicked.
        row.findViewById<View>(R.id.ll_portrait_left_item_layout).performClick()
        idle()
        val (channel, call: MethodCall, _) = engine.dartExecutor.binaryMessenger.sentToDart.single()
        assertEquals("gardatra_base" to "onhandleDeeplinkAction", channel to call.method)
        val extras = call.arguments as Map<*, *>
        assertEquals("renrovan://dish/C" to "AppInbox", extras["smtDeeplink"] to extras["smtDeeplinkSource"])
        assertEquals("clicked", stored()["c-1"])
    }

    @Test
    fun portraitCarouselOfOneItemShowsIt() {
        // A one-item carousel must still show its item on the left.
        push("""{"trid":"c-2","type":"carousel_portrait","title":"Lau","carousel":[{"imgTitle":"D","imgUrl":"${server.url}images/lau.png"}]}""")
        val row = openInbox().getChildAt(0)
        awaitImages(row, R.id.left_loading_progressBar)
        assertEquals("D", row.findViewById<TextView>(R.id.tv_portrait_left_carousel_title).text.toString())
    }

    @Test
    fun landscapeCarouselWrapsBothWaysAndALaterScreenShowsItsDownloadedImageWithoutTheServer() {
        val items = listOf("A", "B", "C").joinToString(",") { """{"imgTitle":"$it","imgUrl":"${server.url}images/lau.png"}""" }
        push("""{"trid":"l-1","type":"carousel_landscape","title":"Menu","carousel":[$items]}""")
        val row = openInbox().getChildAt(0)
        awaitImages(row, R.id.landscape_carousel_loading_progressBar)
        fun title() = row.findViewById<TextView>(R.id.tv_landscape_carousel_image_title).text.toString()
        // From A, the left arrow wraps to C, and the right arrow goes back to A.
        row.findViewById<View>(R.id.iv_landscape_carousel_left_arrow).performClick()
        assertEquals("C", title())
        row.findViewById<View>(R.id.iv_landscape_carousel_right_arrow).performClick()
        assertEquals("A", title())

        // With the server stopped, a new screen still shows the 64×32 image, so it was kept from
        // the first download.
        server.stop()
        val again = openInbox(Robolectric.buildActivity(AppCompatActivity::class.java))
        val image = (again.findViewById<ImageView>(R.id.iv_landscape_carousel_image).drawable as BitmapDrawable).bitmap
        assertEquals(64 to 32, image.width to image.height)
    }

    @Test
    fun tapInBackgroundLaunchesTheAppWithTheDeeplink() {
        push(plain("t-1", "Lau"))
        val row = openInbox().getChildAt(0)
        // Pausing and stopping the host puts the app in the background before the tap.
        host.pause().stop()
        row.performClick()
        // The tap launches SplashScreen with the deep link as smtDeeplink and sets
        // is_launched_from_notification in the gardatra_sdk preferences.
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(SplashScreen::class.java.name, launch.component!!.className)
        assertEquals("renrovan://inbox/t-1", launch.getStringExtra("smtDeeplink"))
        assertTrue(app.getSharedPreferences("gardatra_sdk", 0).getBoolean("is_launched_from_notification", false))
    }

    @Test
    fun categoryFilterShowsOnlyItsMessagesAndLoadMoreAddsAPage() {
        // Eleven drinks messages and one food message.
        push(*Array(11) { plain("d-$it", "Drink $it", "drinks") }, plain("f-1", "Lau", "food"))
        val list = openInbox()
        val activity = host.get()
        // The first page holds 10 messages; Load more brings the count to all 12.
        assertEquals(10, list.adapter!!.itemCount)
        activity.findViewById<View>(R.id.btnLoadMore).performClick()
        idle()
        assertEquals(12, list.adapter!!.itemCount)

        activity.findViewById<View>(R.id.toolbar_option_menu).performClick()
        idle()
        val categories = shadowOf(app).latestPopupWindow.contentView as RecyclerView
        // The popup's RecyclerView is measured and laid out by hand, because it creates its rows
        // only during layout.
        categories.measure(0, 0)
        categories.layout(0, 0, 400, 400)
        // The food entry is the single row whose text is food. Checking it filters the list to Lau
        // and leaves food as the only visible chip.
        val food = (0 until categories.childCount).map { categories.getChildAt(it) as CheckedTextView }.single { it.text == "food" }
        food.performClick()
        idle()
        assertEquals(listOf("Lau"), titles(list))
        val chips = activity.findViewById<ChipGroup>(R.id.chipGroup)
        assertEquals(listOf("food"), (0 until chips.childCount).map { chips.getChildAt(it) }.filter { it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() })
    }
}
