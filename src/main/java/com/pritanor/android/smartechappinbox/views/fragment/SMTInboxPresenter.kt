/*
 * Runs the app inbox screen. It turns local request kinds into SDK data requests, sends the loaded
 * messages to the view and builds a category-to-messages map that drives filtering. Messages come
 * from the data provider cache in fetchInboxData or from GardatraAppInbox through a callback.
 * After each non-empty load, initCategoryList rebuilds categories from the database and keeps the
 * selected state of categories it already knew. Taps on chips and on the popup list go through
 * CategoryChipController, whose visible chips decide which groups from categoryHmap are shown.
 */
package com.pritanor.android.smartechappinbox.views.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.R
import com.pritanor.android.smartechappinbox.SMTAppInboxDataProvider
import com.pritanor.android.smartechappinbox.GardatraAppInbox
import com.pritanor.android.smartechappinbox.categorychips.CategoryChipController
import com.pritanor.android.smartechappinbox.db.SMTAppInboxDatabaseService
import com.pritanor.android.smartechappinbox.network.listeners.SMTInboxCallback
import com.pritanor.android.smartechappinbox.network.model.SMTInboxCategory
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTAppInboxMessageType
import com.pritanor.android.smartechappinbox.utility.SMTAppInboxRequestBuilder
import com.pritanor.android.smartechappinbox.utility.SMTInboxDataType
import com.pritanor.android.smartechappinbox.utility.SMTInboxLocalRequestType
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageType
import com.pritanor.android.smartechappinbox.views.adapter.CategoryAdapter

import java.lang.ref.WeakReference

internal class SMTInboxPresenter(val view: SMTInboxContract.ViewSMTInbox,
                                val context: Context) : SMTInboxContract.SMTInboxPresenter, CategoryChipController.ICategoryChip {

    /**
     * Holds the last non-empty network result; a null or empty result leaves it unchanged.
     */
    var notifications: List<SMTInboxMessageData>? = null
    /**
     * Replaced as a whole on each successful initCategoryList, so the chips and popup use the
     * provider's newest category list.
     */
    private var categoryList: MutableList<SMTInboxCategory> = ArrayList()
    /**
     * Keys are the names of known categories only, so a message whose category is not listed is
     * left out of every filter group.
     */
    private val categoryHmap: HashMap<String, ArrayList<SMTInboxMessageData>> = HashMap()
    private var categoryAdapter: CategoryAdapter? = null

    /**
     * Chip clicks from CategoryChipController arrive in chipClicked.
     */
    init {
        //set category chip listener
        CategoryChipController.setCategoryChipListener(this)
    }

    /**
     * ALL maps to ALL, PAGINATION to EARLIEST and PULLTOREFRESH to LATEST. The mapped type decides
     * which loader hideLoaders turns off.
     */
    override fun handleInboxMessageRequest(type: SMTInboxLocalRequestType) {
        try {
            val gardatraAppInbox = GardatraAppInbox.getInstance(WeakReference(context))
            val requestType = when (type) {
                SMTInboxLocalRequestType.ALL -> SMTInboxDataType.ALL
                SMTInboxLocalRequestType.PAGINATION -> SMTInboxDataType.EARLIEST
                SMTInboxLocalRequestType.PULLTOREFRESH -> SMTInboxDataType.LATEST
            }

            // When the inbox is disabled, no request is sent, but loaders are still hidden so a
            // spinner does not stay on screen.
            if (false == gardatraAppInbox.isAppInboxEnabled()) {
                hideLoaders(requestType)
                return
            }

            //UI loader logic
            if (requestType == SMTInboxDataType.EARLIEST) {
                // Only pagination turns a loader on here; the pull-to-refresh loader is only
                // turned off, in hideLoaders.
                view.setPaginationLoadingStatus(true)
                view.showPaginationLoader(true)
            }

            // Asks for at most 10 messages, limited to the categories selected at the time of the
            // call.
            val appInboxRequestBuilder = SMTAppInboxRequestBuilder.Builder(requestType)
                    .setCallback(object : SMTInboxCallback {
                        override fun onInboxProgress() {
                        }

                        override fun onInboxFail() {
                            hideLoaders(requestType)
                        }

                        // Loaders are hidden before the emptiness check, so they go away even when
                        // nothing comes back.
                        override fun onInboxSuccess(iNotifications: List<SMTInboxMessageData>?) {
                            hideLoaders(requestType)
                            if (iNotifications.isNullOrEmpty()) {
                                return
                            }
                            notifications = iNotifications
                            view.setNotificationRecycleViewAdapter(notifications!! as ArrayList<SMTInboxMessageData>)
                            // Categories are rebuilt from all stored inbox messages, not just from
                            // this result.
                            initCategoryList()
                        }
                    })
                    .setLimit(10)
                    .setCategory(CategoryChipController.getSelectedCategoriesList())
                    .build()
            gardatraAppInbox.getAppInboxMessages(appInboxRequestBuilder)
        } catch (ex: Throwable) {
            // Any failure in building or sending the request is only logged.
            SMTLogger.printStackTrace(ex)
        }
    }

    override fun showCategoryFilterView() {
        val catSize = categoryList.size
        try {
            val popWindow = PopupWindow()
            popWindow.width = getPxFromDp(200) //set pop up window width
            popWindow.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            popWindow.isOutsideTouchable = true
            popWindow.isFocusable = true
            popWindow.elevation = 10.0f

            // With zero categories the height is left unset. For example, 3 categories give 120dp,
            // and 9 categories are capped at 400dp, which is 800px at density 2.0.
            if (catSize > 0) {
                /* set the pop up height according to the category size: if there are more than six categories
                * the height is capped at 400dp, else it is 40dp per category */
                if (catSize > 6)
                    popWindow.height = getPxFromDp(400)
                else {
                    popWindow.height = getPxFromDp(catSize * 40)
                }
            }

            //attach to the real view
            val layoutInflater = LayoutInflater.from(context)
            val popUpView = layoutInflater.inflate(R.layout.smt_category_recycleview_layout, null)
            val rv = popUpView.findViewById<RecyclerView>(R.id.recycler_view_category)
            rv.setHasFixedSize(true)
            rv.layoutManager = LinearLayoutManager(context)
            rv.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            // The adapter gets this list object, so state changes made through the controller show
            // up on notifyDataSetChanged in tappedItemIs.
            categoryAdapter = CategoryAdapter(categoryList as ArrayList<SMTInboxCategory>, object : CategoryAdapter.ItemClickListener {
                override fun itemClick(pos: Int) {
                    tappedItemIs(categoryList[pos])
                }
            })

            rv.adapter = categoryAdapter
            popWindow.contentView = popUpView
            view.displayCategoryFilterView(popWindow)
        } catch (ex: Throwable) {
            SMTLogger.printStackTrace(ex)
        }
    }

    /**
     * Returns current filtered NotificationList on the basis of selected filtered CategoryList.
     * */
    private fun getFilteredNotificationList(): ArrayList<SMTInboxMessageData> {
        // Messages from each visible chip are added in chip order.
        var notificationsList = ArrayList<SMTInboxMessageData>()
        var isAnyChipSelected = false
        val size = CategoryChipController.listSize()
        for (i in 0 until size) {
            if (CategoryChipController.isVisible(i)) {
                val catNotificationsList = categoryHmap[CategoryChipController.getChipTextAt(i)]
                // Each visible chip's text must be a key in categoryHmap, otherwise the !! throws.
                notificationsList.addAll(catNotificationsList!!)
                isAnyChipSelected = true
            }
        }

        //If no single filter selected, we will just return entire notifications list from DB
        if (!isAnyChipSelected) {
            // With no chip visible, filtering is off and the full stored inbox list is returned.
            notificationsList = SMTAppInboxDatabaseService.getInstance(WeakReference(context)).getAllInboxMessages(SMTInboxMessageType.INBOX_MESSAGE.value) as ArrayList<SMTInboxMessageData>
        }
        return notificationsList
    }

    /**
     * The result is truncated; for example, 200dp at density 2.75 gives 550px.
     */
    private fun getPxFromDp(dp: Int): Int {
        val scale = context.resources.displayMetrics.density
        return (dp * scale).toInt()
    }

    /**
     * ALL requests have no loader of their own, so nothing is hidden for them.
     */
    private fun hideLoaders(requestType: SMTInboxDataType) {
        if (SMTInboxDataType.LATEST == requestType) {
            view.showPullToRefreshLoader(false)
        } else if (SMTInboxDataType.EARLIEST == requestType) {
            view.setPaginationLoadingStatus(false)
            view.showPaginationLoader(false)
        }
    }

    private fun initCategoryList() {
        try {
            val notificationsList = SMTAppInboxDatabaseService.getInstance(WeakReference(context)).getAllInboxMessages(SMTInboxMessageType.INBOX_MESSAGE.value)
            // The map is cleared before any other step, so an empty database leaves every filter
            // group empty.
            categoryHmap.clear()
            // When there are no stored messages, no category is left either.
            if (notificationsList.size > 0) {
                val inboxCat = SMTAppInboxDataProvider.getInstance(context).getCategory()
                /* keep the selected state of the categories already known */
                for (cat in inboxCat) {
                    for (savedCat in categoryList) {
                        if (cat.name == savedCat.name) {
                            cat.state = savedCat.state
                        }
                    }
                }

                // update category list with new data
                categoryList = inboxCat
                // Every category gets an empty list, so a chip with no messages still resolves in
                // getFilteredNotificationList.
                for (cat in inboxCat) {
                    categoryHmap[cat.name] = ArrayList()
                }

                notificationsList.forEach {
                    val catName = it.smtPayload.getAppInboxCategory()
                    val catNotificationsList = categoryHmap[catName]
                    // Messages whose category has no key are skipped by the safe call.
                    catNotificationsList?.add(it)
                }
            } else {
                categoryList = ArrayList()
            }
            view.initCategoryFilter(categoryList as ArrayList<SMTInboxCategory>)
        } catch (ex: Throwable) {
            SMTLogger.printStackTrace(ex)
        }
    }

    private fun tappedItemIs(cat: SMTInboxCategory) {
        // The controller updates the selection first so that the filter reads the new state. The
        // popup list is redrawn afterwards.
        CategoryChipController.tappedItemIs(cat.position)
        view.setNotificationRecycleViewAdapter(getFilteredNotificationList())
        categoryAdapter?.notifyDataSetChanged()
    }

    override fun chipClicked() {
        // The filtered list is rebuilt from categoryHmap without a new network request.
        view.setNotificationRecycleViewAdapter(getFilteredNotificationList())
    }

    override fun fetchInboxData() {
        /* use the messages the data provider already holds;
        *  if there are none, request them */
        val inboxMessage = SMTAppInboxDataProvider.getInstance(context).getAppInboxMessage(SMTAppInboxMessageType.INBOX_MESSAGE)
        // Cached messages are shown at once and categories are rebuilt, with no network request.
        if (false == inboxMessage.isNullOrEmpty()) {
            view.setNotificationRecycleViewAdapter(inboxMessage as ArrayList<SMTInboxMessageData>)
            initCategoryList()
        } else {
            // The empty state is shown while the ALL request runs; onInboxSuccess then fills the
            // list if messages arrive.
            view.handleEmptyContainerVisibility(true)
            view.handleInboxRecyclerContainerVisibility(false)
            handleInboxMessageRequest(SMTInboxLocalRequestType.ALL)
        }
    }

    override fun updateCategoryFilterAndChips(){
        // Rebuilds categories from stored messages without sending a new request.
        initCategoryList()
    }
}
