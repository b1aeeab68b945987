/*
 * Renders an inbox carousel message either as a two-item portrait pager or a one-item landscape
 * pager, chosen by the payload type. setNotificationData resets the paging state, inflates the
 * matching layout, fills the header and the first page, and then fetchImage shows placeholder
 * icons before checkInCache picks cached files, already-downloaded local files, or a fresh
 * download. mCurrentIndex is the state shared by everything: the arrow handlers move it and the
 * render helpers and the download callback read it. Only the view for the current orientation is
 * initialised, so each helper branches on isPortrait before touching portraitView or
 * landscapeView.
 */
package com.pritanor.android.smartechappinbox.views

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.R
import com.pritanor.android.smartechappinbox.cache.SMTMediaCache
import com.pritanor.android.smartechappinbox.mediadownloader.SMTMediaDownloadManager
import com.pritanor.android.smartechappinbox.network.model.SMTCarousel
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTInboxNotificationType
import com.pritanor.android.smartechappinbox.utility.SMTInboxUtility
import com.pritanor.android.utility.SMTCommonUtility

import java.net.URL

/**
 * Most methods wrap their work in try/catch and only log, so a failed bind or tap leaves the view
 * partly filled instead of crashing the list.
 */
internal class SMTInboxCarouselView(context: Context, attr: AttributeSet?) :
    SMTBaseView(context, attr) {
    private val TAG = SMTInboxCarouselView::class.java.simpleName

    /**
     * Index of the left item in portrait mode or of the only visible item in landscape mode; it is
     * reset to 0 on every bind.
     */
    private var mCurrentIndex = 0
    /**
     * Decides which of the two lateinit views the helpers use; reading the view that was never
     * inflated throws, and the surrounding try/catch blocks swallow that.
     */
    private var isPortrait = false
    private var mediaCache: SMTMediaCache
    /**
     * Assigned only by setPortraitView or setLandscapeView, whichever the payload type selects.
     */
    private lateinit var portraitView: View
    private lateinit var landscapeView: View

    init {
        mediaCache = SMTMediaCache(context)
    }

    /**
     * State is reset before the layout is chosen so the index and orientation of a previously
     * bound message do not carry over. With an empty carousel nothing is inflated, yet fetchImage
     * still runs and its failures are caught and logged.
     */
    override fun setNotificationData(notification: SMTInboxMessageData) {
        try {
            mCurrentIndex = 0
            isPortrait = false
            setData(notification)
            if (mNotificationData.smtPayload.carousel.isNotEmpty()) {
                if (notification.smtPayload.type == SMTInboxNotificationType.CAROUSEL_PORTRAIT.type) {
                    isPortrait = true
                    setPortraitView()
                } else {
                    isPortrait = false
                    setLandscapeView()
                }
            } else {
                SMTLogger.e(TAG, "No carousel item to display")
            }
            // Runs after the layout is inflated because the image helpers look up views inside it.
            fetchImage()
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * The placeholder goes in first; checkInCache may then replace it straight away or leave it up
     * while a download runs.
     */
    private fun fetchImage() {
        try {
            val carouselItems = getCarouselItems(mNotificationData)
            carouselItems?.let { setBitmapImage(false, it.first, it.second) }
            checkInCache(carouselItems)
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    private fun portraitLayoutClick(view: View) {
        handleClick(mNotificationData.smtPayload.deeplink)
    }

    private fun landscapeLayoutClick(view: View) {
        handleClick(mNotificationData.smtPayload.deeplink)
    }

    /**
     * Arrow taps are reported through handleLeftRightClickEvent before the index moves; item taps
     * and card taps use deeplinks instead.
     */
    private fun landscapeLeftArrowClick(view: View) {
        landscapeLeftArrowClicked()
    }

    private fun landscapeRightArrowClick(view: View) {
        landscapeRightArrowClicked()
    }

    /**
     * A tapped item opens its own imgDeeplink, while a tap on the card itself opens the payload
     * deeplink.
     */
    private fun landscapeItemClick(carouselItemdata: SMTCarousel, view: View) {
        handleClick(carouselItemdata.imgDeeplink)
    }

    private fun portraitLeftArrowClick(view: View) {
        portraitLeftArrowClicked()
    }

    private fun portraitRightArrowClick(view: View) {
        portraitRightArrowClicked()
    }

    private fun portraitLeftItemClick(left: SMTCarousel, view: View) {
        handleClick(left.imgDeeplink)
    }

    private fun portraitRightItemClick(right: SMTCarousel, view: View) {
        handleClick(right.imgDeeplink)
    }

    /**
     * Moves back by one page of two items, wrapping around. Kotlin's % keeps the sign of the
     * dividend, so a negative remainder is shifted up by the size. Example with 5 items at index
     * 0: -2 % 5 = -2, plus 5 gives 3, so the page shows items 3 and 4.
     */
    private fun portraitLeftArrowClicked() {
        try {
            val lengthBeforeModulo = mCurrentIndex - 2
            var leftIndex = lengthBeforeModulo % (mNotificationData.smtPayload.carousel.size)
            if (leftIndex < 0) {
                leftIndex += mNotificationData.smtPayload.carousel.size
            }

            handleLeftRightClickEvent()

            // The right neighbour wraps to 0 when it runs past the end. Example with 3 items at
            // index 1: left = -1 + 3 = 2, right = 3 becomes 0, so the page shows items 2 and 0.
            var rightItemIndex = leftIndex + 1
            rightItemIndex = if ((rightItemIndex) >= mNotificationData.smtPayload.carousel.size) {
                if ((rightItemIndex) == mNotificationData.smtPayload.carousel.size) {
                    0
                } else {
                    rightItemIndex
                }
            } else {
                rightItemIndex
            }

            // The new left index becomes the current index that the next arrow tap and
            // getCarouselItems work from.
            mCurrentIndex = leftIndex
            val leftItemData = mNotificationData.smtPayload.carousel[leftIndex]
            val rightItemData =
                mNotificationData.smtPayload.carousel[rightItemIndex]

            setPortraitViewDetails(leftItemData, rightItemData)
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Moves forward by one page of two items with wraparound. Example with 5 items at index 2:
     * left = 4 and right = 5 wraps to 0. Then from 4: 6 % 5 = 1, so the page shows items 1 and 2.
     */
    private fun portraitRightArrowClicked() {
        try {
            handleLeftRightClickEvent()

            val lengthBeforeModulo = mCurrentIndex + 2
            val leftIndex = lengthBeforeModulo % (mNotificationData.smtPayload.carousel.size)
            var rightItemIndex = leftIndex + 1
            rightItemIndex =
                if (rightItemIndex > (mNotificationData.smtPayload.carousel.size - 1)) 0 else rightItemIndex

            mCurrentIndex = leftIndex
            val leftItemData = mNotificationData.smtPayload.carousel[leftIndex]
            val rightItemData =
                mNotificationData.smtPayload.carousel[rightItemIndex]

            setPortraitViewDetails(leftItemData, rightItemData)

        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Steps back by a single item; index 0 jumps to the last item, so with 3 items 0 goes to 2.
     */
    private fun landscapeLeftArrowClicked() {
        try {
            handleLeftRightClickEvent()

            mCurrentIndex =
                if (mCurrentIndex == 0) mNotificationData.smtPayload.carousel.size - 1 else mCurrentIndex - 1
            val leftItemData = mNotificationData.smtPayload.carousel[mCurrentIndex]
            setLandscapeViewDetails(leftItemData)
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Steps forward by a single item; the last index wraps to 0, so with 3 items 2 goes to 0.
     */
    private fun landscapeRightArrowClicked() {
        try {
            handleLeftRightClickEvent()

            mCurrentIndex = if (mCurrentIndex == (mNotificationData.smtPayload.carousel.size - 1)) 0 else mCurrentIndex + 1
            val rightItemData = mNotificationData.smtPayload.carousel[mCurrentIndex]
            setLandscapeViewDetails(rightItemData)
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Passes a null deeplink to the base handleClick, so an arrow tap is reported as a click
     * without opening a target.
     */
    private fun handleLeftRightClickEvent() {
        try {
            handleClick(null)
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Rebinds the item click listeners first so they capture the items now on screen, then fills
     * the text and loads each image from its cache path.
     */
    private fun setPortraitViewDetails(left: SMTCarousel?, right: SMTCarousel?) {
        try {
            setPortraitLayoutAction(left, right)

            //left layout
            left?.let { carouselItemdata ->
                portraitView.findViewById<TextView>(R.id.tv_portrait_left_carousel_title).text =
                    carouselItemdata.imgTitle
                portraitView.findViewById<TextView>(R.id.tv_portrait_left_carousel_content).text =
                    carouselItemdata.imgMsg

                // The image is read from the path getCachedPath builds, not from mMediaLocalPath
                // as setBitmapImage does.
                val imgPath = getCachedPath(carouselItemdata)

                portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_image)
                    .setImageBitmap(SMTCommonUtility.loadImageFromLocalStorage(imgPath))
            }

            //right layout
            right?.let { carouselItemdata ->
                portraitView.findViewById<TextView>(R.id.tv_portrait_right_carousel_title).text =
                    carouselItemdata.imgTitle
                portraitView.findViewById<TextView>(R.id.tv_portrait_right_carousel_content).text =
                    carouselItemdata.imgMsg

                val imgPath = getCachedPath(carouselItemdata)

                portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_image)
                    .setImageBitmap(SMTCommonUtility.loadImageFromLocalStorage(imgPath))
            }
            //if right portion has no content, hide the view
            if (right == null) {
                // INVISIBLE rather than GONE keeps the right slot's space, so a lone left item
                // keeps its width.
                portraitView.findViewById<LinearLayout>(R.id.ll_portrait_right_carousel_layout).visibility =
                    View.INVISIBLE
            } else {
                portraitView.findViewById<LinearLayout>(R.id.ll_portrait_right_carousel_layout).visibility =
                    View.VISIBLE
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * The item listener is replaced on every call so that it captures the item now on screen.
     * setBitmapImage with true chooses between the cached file and the item's local download path.
     */
    private fun setLandscapeViewDetails(carouselItemdata: SMTCarousel) {
        landscapeView.findViewById<LinearLayout>(R.id.ll_landscape_carousel_item_layout)
            .setOnClickListener { landscapeItemClick(carouselItemdata, it) }

        setBitmapImage(true, carouselItemdata, null)

        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_image_title).text =
            carouselItemdata.imgTitle
        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_image_description).text =
            carouselItemdata.imgMsg
    }

    private fun setLandscapeLayoutAction() {
        // A tap anywhere on the card outside an item layout opens the payload deeplink.
        landscapeView.setOnClickListener { landscapeLayoutClick(it) }
    }

    /**
     * Called on every page change; each call replaces the listeners, so item taps always refer to
     * the current pair.
     */
    private fun setPortraitLayoutAction(left: SMTCarousel?, right: SMTCarousel?) {
        portraitView.setOnClickListener { portraitLayoutClick(it) }

        left?.let {
            portraitView.findViewById<LinearLayout>(R.id.ll_portrait_left_item_layout)
                .setOnClickListener { view -> portraitLeftItemClick(left, view) }
        }
        right?.let {
            portraitView.findViewById<LinearLayout>(R.id.ll_portrait_right_carousel_layout)
                .setOnClickListener { view -> portraitRightItemClick(right, view) }
        }
    }

    private fun setPortraitView() {
        // inflate with a non-null root attaches the layout to this view and returns that root, so
        // later findViewById calls search this view's whole hierarchy.
        portraitView =
            LayoutInflater.from(context).inflate(R.layout.smt_inbox_carousel_portrait_layout, this)
        setBackgroundShape()

        /* notification title, body */
        portraitView.findViewById<TextView>(R.id.tv_portrait_carousel_title).text =
            SMTInboxUtility.parseHtml(mNotificationData.smtPayload.title)
        portraitView.findViewById<TextView>(R.id.tv_portrait_carousel_content).text =
            SMTInboxUtility.parseHtml(mNotificationData.smtPayload.body)

        /* set timestamp */
        portraitView.findViewById<TextView>(R.id.tv_timestamp).text = SMTInboxUtility.getFormattedTimeDifference(mNotificationData.smtPayload.publishedDate)

        /* set subtitle */
        if (mNotificationData.smtPayload.subTitle.isNotEmpty()) {
            portraitView.findViewById<AppCompatTextView>(R.id.tv_subtitle).visibility = View.VISIBLE
            portraitView.findViewById<AppCompatTextView>(R.id.tv_subtitle).text = SMTInboxUtility.parseHtml(mNotificationData.smtPayload.subTitle)
        }

        var leftItemData: SMTCarousel? = null
        var rightItemData: SMTCarousel? = null

        // The first page starts at index 0. Example with 3 items: left is item 0 and right is item
        // 1.
        if (mCurrentIndex < mNotificationData.smtPayload.carousel.size) {
            leftItemData = mNotificationData.smtPayload.carousel[mCurrentIndex]
        }

        if ((mCurrentIndex + 1) <= (mNotificationData.smtPayload.carousel.size - 1)) {
            rightItemData = mNotificationData.smtPayload.carousel[mCurrentIndex + 1]
        }

        setPortraitViewDetails(leftItemData, rightItemData)

        // Arrows appear only with more than two items, because up to two items already fit on one
        // portrait page.
        if (mNotificationData.smtPayload.carousel.size > 2) {
            portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_arrow).visibility =
                View.VISIBLE
            portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_arrow).visibility =
                View.VISIBLE
            portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_arrow)
                .setOnClickListener { portraitLeftArrowClick(it) }
            portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_arrow)
                .setOnClickListener { portraitRightArrowClick(it) }
        } else {
            portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_arrow).visibility =
                View.GONE
            portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_arrow).visibility =
                View.GONE
        }
    }

    private fun setLandscapeView() {
        // Like the portrait setup, the layout is attached to this view and its root becomes
        // landscapeView.
        landscapeView =
            LayoutInflater.from(context).inflate(R.layout.smt_inbox_carousel_landscape_layout, this)
        setBackgroundShape()
        setLandscapeLayoutAction()

        /* notification title & body */
        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_title).text =
            SMTInboxUtility.parseHtml(mNotificationData.smtPayload.title)
        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_content).text =
            SMTInboxUtility.parseHtml(mNotificationData.smtPayload.body)

        /* set timestamp */
        landscapeView.findViewById<TextView>(R.id.tv_timestamp).text = SMTInboxUtility.getFormattedTimeDifference(mNotificationData.smtPayload.publishedDate)


        /* set subtitle */
        if (mNotificationData.smtPayload.subTitle.isNotEmpty()) {
            landscapeView.findViewById<AppCompatTextView>(R.id.tv_subtitle).visibility =
                View.VISIBLE
            landscapeView.findViewById<AppCompatTextView>(R.id.tv_subtitle).text =
                SMTInboxUtility.parseHtml(mNotificationData.smtPayload.subTitle)
        }

        // Safe only because setNotificationData calls this method only for a non-empty carousel.
        val data: SMTCarousel = mNotificationData.smtPayload.carousel[mCurrentIndex]

        setLandscapeViewDetails(data)

        // With a single item the arrows stay visible but are disabled, so taps do nothing.
        if (mNotificationData.smtPayload.carousel.size > 1) {
            landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_left_arrow)
                .setOnClickListener { landscapeLeftArrowClick(it) }
            landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_right_arrow)
                .setOnClickListener { landscapeRightArrowClick(it) }
        } else {
            landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_left_arrow).isEnabled =
                false
            landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_right_arrow).isEnabled =
                false
        }
    }

    /**
     * Picks one of three image sources for the current page. If the first item's file is cached,
     * every shown item is loaded from the cache. Otherwise, if every carousel item already has a
     * local download path, those paths are used. If neither holds, it shows the spinners and
     * starts a download.
     */
    private fun checkInCache(carouselItems: Pair<SMTCarousel, SMTCarousel?>?) {
        try {
            // The probe name is built from trid, while getCachedPath and the download callback
            // build names from tridOriginal.
            val fileName = "${mNotificationData.smtPayload.trid}_"
            // When carouselItems is null, URL receives null and throws, which the catch below
            // logs.
            val imgUrl = URL(carouselItems?.first?.imgUrl)
            val filePath = mediaCache.getPossiblePath(imgUrl, fileName)
            if (mediaCache.isCached(filePath)) {
                SMTLogger.i(TAG, "setting from cache")
                carouselItems?.let { setCachedBitmapImage(filePath, it.first, it.second) }
            } else {
                if (hasDownloadedImages()) {
                    SMTLogger.i(TAG, "else part")
                    carouselItems?.let {
                        setBitmapImage(true, it.first, it.second)
                    }
                } else {
                    SMTLogger.i(TAG, "downloading...")
                    showProgressBar()
                    downloadImage()
                    // Returns early so the spinners stay visible until the download listener hides
                    // them.
                    return
                }
            }
            // Reached after both the cache branch and the local-path branch, since each has
            // already set its images.
            hideProgressBar()
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Loads each shown item from its own getCachedPath result; landscape mode shows only the left
     * item.
     */
    private fun setCachedBitmapImage(
        filePath: String,
        left: SMTCarousel?,
        right: SMTCarousel?
    ) {
        try {
            if (isPortrait) {
                left?.let { carouselItemdata ->
                    val imgPath = getCachedPath(carouselItemdata)

                    portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_image)
                        .setImageBitmap(SMTCommonUtility.loadImageFromLocalStorage(imgPath))
                }

                right?.let { carouselItemdata ->
                    val imgPath = getCachedPath(carouselItemdata)

                    portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_image)
                        .setImageBitmap(SMTCommonUtility.loadImageFromLocalStorage(imgPath))
                }
            } else {
                left?.let { carouselItemdata ->
                    val imgPath = getCachedPath(carouselItemdata)
                    landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_image)
                        .setImageBitmap(SMTCommonUtility.loadImageFromLocalStorage(imgPath))
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * With isDownloadSuccess false, every visible image slot gets the search-icon placeholder.
     * With true, each item uses its cached file only when its mMediaLocalPath is empty and the
     * file is cached; otherwise it uses mMediaLocalPath. So an item with a non-empty local path
     * always loads from that path.
     */
    private fun setBitmapImage(isDownloadSuccess: Boolean, left: SMTCarousel?, right: SMTCarousel?) {
        try {
            val imageView: ImageView
            val bitmap: Bitmap?

            if (isDownloadSuccess) {
                if (isPortrait) {
                    left?.let {
                        var imgPath = getCachedPath(it)

                        imgPath = if (mediaCache.isCached(imgPath) && it.mMediaLocalPath.isEmpty()) {
                            imgPath
                        } else {
                            it.mMediaLocalPath
                        }
                        portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_image)
                            .setImageBitmap(SMTCommonUtility.loadImageFromLocalStorage(imgPath))
                    }

                    // With no right item the method returns here; the left image has already been
                    // set inside the let above.
                    right ?: return

                    var imgPath = getCachedPath(right)

                    imgPath = if (mediaCache.isCached(imgPath) && right.mMediaLocalPath.isEmpty()) {
                        imgPath
                    } else {
                        right.mMediaLocalPath
                    }
                    imageView = portraitView.findViewById(R.id.iv_portrait_right_carousel_image)
                    bitmap = SMTCommonUtility.loadImageFromLocalStorage(imgPath)
                } else {
                    // Landscape mode shows only the left item, so a missing item leaves the image
                    // unchanged.
                    left ?: return

                    var imgPath = getCachedPath(left)
                    imgPath = if (mediaCache.isCached(imgPath) && left.mMediaLocalPath.isEmpty()) {
                        imgPath
                    } else {
                        left.mMediaLocalPath
                    }
                    imageView = landscapeView.findViewById(R.id.iv_landscape_carousel_image)
                    bitmap = SMTCommonUtility.loadImageFromLocalStorage(imgPath)
                }
            } else {
                if (isPortrait) {
                    portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_image)
                        .setImageBitmap(SMTCommonUtility.getBitmapFromResId(context, R.drawable.ic_baseline_image_search_24))

                    imageView = portraitView.findViewById(R.id.iv_portrait_right_carousel_image)
                    bitmap = SMTCommonUtility.getBitmapFromResId(context, R.drawable.ic_baseline_image_search_24)
                } else {
                    imageView = landscapeView.findViewById(R.id.iv_landscape_carousel_image)
                    bitmap = SMTCommonUtility.getBitmapFromResId(context, R.drawable.ic_baseline_image_search_24)
                }
            }

            // Each branch that gets this far has chosen one target view and bitmap; this single
            // call applies them.
            imageView.setImageBitmap(bitmap)
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Returns null when data belongs to a different message than the one now bound, so stale
     * download results are dropped. The right item is included only in portrait mode and only if
     * it exists; for example, 3 items at index 2 yield item 2 and null. An empty carousel throws
     * here, and the catch returns null.
     */
    private fun getCarouselItems(data: SMTInboxMessageData): Pair<SMTCarousel, SMTCarousel?>? {
        try {
            if (data.smtPayload.trid != mNotificationData.smtPayload.trid) {
                return null
            }

            val leftItem = mNotificationData.smtPayload.carousel[mCurrentIndex]
            var rightItem: SMTCarousel? = null

            if (isPortrait) {
                if (mCurrentIndex + 1 <= mNotificationData.smtPayload.carousel.size - 1) {
                    rightItem = mNotificationData.smtPayload.carousel[mCurrentIndex + 1]
                }
            }
            return leftItem to rightItem
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
        return null
    }

    /**
     * True only when every item has a local path; an empty carousel also returns true, because the
     * loop body never runs.
     */
    private fun hasDownloadedImages(): Boolean {
        mNotificationData.smtPayload.carousel.forEach {
            if (it.mMediaLocalPath.isEmpty()) {
                return false
            }
        }
        return true
    }

    /**
     * The in-progress flag lives on the message object, so binding the same message object again
     * during a download does not start a second download.
     */
    private fun downloadImage() {
        mNotificationData.mIsForInbox = true
        if (!mNotificationData.mIsDownloadInProgress) {
            mNotificationData.mIsDownloadInProgress = true
            val mediaDownloader = SMTMediaDownloadManager()
            mediaDownloader.downloadMedia(context, mNotificationData, object : SMTMediaDownloadManager.MediaDownloadListener {
                    override fun onDownloadSuccess(notification: SMTInboxMessageData) {
                        try {
                            // The callback can arrive after this view has been bound to another
                            // message, so it acts only when the tracking id still matches.
                            if (notification.smtPayload.trid == mNotificationData.smtPayload.trid) {
                                mNotificationData.mIsDownloadInProgress = false
                                // The returned object replaces the bound data so that
                                // mMediaLocalPath on its items becomes readable.
                                mNotificationData = notification
                                hideProgressBar()

                                mNotificationData.smtPayload.carousel.forEach {
                                    // Each downloaded file is copied into the cache under the same
                                    // tridOriginal-prefixed name that getCachedPath builds.
                                    val cacheFileName = "${mNotificationData.smtPayload.tridOriginal}_${mediaCache.getNameFromUrl(URL(it.imgUrl))}"
                                    mediaCache.cacheFromLocalPath(it.mMediaLocalPath, cacheFileName)
                                }

                                // Renders whatever page mCurrentIndex points to now, which the
                                // arrows may have changed during the download.
                                getCarouselItems(mNotificationData)?.let {
                                    setBitmapImage(
                                        true,
                                        it.first,
                                        it.second
                                    )
                                }
                            }
                        } catch (e: Throwable) {
                            SMTLogger.printStackTrace(e)
                        }
                    }

                    // On failure the placeholders stay up; clearing the flag lets a later bind of
                    // the same object start the download again.
                    override fun onDownloadFailed(notification: SMTInboxMessageData) {
                        if (notification.smtPayload.trid == mNotificationData.smtPayload.trid) {
                            hideProgressBar()
                            mNotificationData.mIsDownloadInProgress = false
                        }
                    }
                }
            )
        }
    }

    /**
     * Portrait mode has one spinner per item slot, and landscape mode has a single spinner.
     */
    private fun showProgressBar() {
        if (isPortrait) {
            portraitView.findViewById<ProgressBar>(R.id.left_loading_progressBar).visibility =
                View.VISIBLE
            portraitView.findViewById<ProgressBar>(R.id.right_loading_progressBar).visibility =
                View.VISIBLE
        } else {
            landscapeView.findViewById<ProgressBar>(R.id.landscape_carousel_loading_progressBar).visibility =
                View.VISIBLE
        }
    }

    /**
     * Mirrors showProgressBar and must be called in the same orientation, because it touches only
     * the current orientation's spinners.
     */
    private fun hideProgressBar() {
        if (isPortrait) {
            portraitView.findViewById<ProgressBar>(R.id.left_loading_progressBar).visibility =
                View.GONE
            portraitView.findViewById<ProgressBar>(R.id.right_loading_progressBar).visibility =
                View.GONE
        } else {
            landscapeView.findViewById<ProgressBar>(R.id.landscape_carousel_loading_progressBar).visibility =
                View.GONE
        }
    }

    /**
     * The cache name prefix is tridOriginal followed by an underscore, the same one the download
     * callback uses. URL throws on a malformed or null imgUrl, and callers catch that.
     */
    fun getCachedPath(item: SMTCarousel): String {
        val fileName =
            "${mNotificationData.smtPayload.tridOriginal}_"
        return mediaCache.getPossiblePath(URL(item.imgUrl), fileName)
    }
}
