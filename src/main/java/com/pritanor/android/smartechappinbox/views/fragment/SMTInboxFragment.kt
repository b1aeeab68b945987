/*
 * Shows the app-inbox messages in a RecyclerView and acts as the view for a presenter, which it
 * creates in onCreateView and drives with handleInboxMessageRequest calls for pagination and pull
 * to refresh. Message lists arrive from the presenter through setNotificationRecycleViewAdapter,
 * or from local broadcasts for refresh, click and dismiss, and end up in
 * SMTInboxNotificationAdapter. Rows that become fully visible after the first layout, or when
 * scrolling stops, are marked viewed and a viewed event is recorded. A right swipe removes a row
 * and records a deleted event. Call order matters: onAttach sets mContext and onCreateView binds
 * the views before any of them are used, and onDestroy unregisters the broadcast receiver.
 */
package com.pritanor.android.smartechappinbox.views.fragment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.chip.ChipGroup
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.R
import com.pritanor.android.smartechappinbox.categorychips.CategoryChipController
import com.pritanor.android.smartechappinbox.db.SMTAppInboxDatabaseService
import com.pritanor.android.smartechappinbox.helpers.SMTAppInboxEventRecorder
import com.pritanor.android.smartechappinbox.network.model.SMTInboxCategory
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTInboxLocalRequestType
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageStatus
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageType
import com.pritanor.android.smartechappinbox.utility.SMTInboxUtility
import com.pritanor.android.smartechappinbox.utility.SMTRecyclerSwipeController
import com.pritanor.android.smartechappinbox.utility.SMTSwipeControllerActions
import com.pritanor.android.smartechappinbox.utility.SMTVerticalSpaceItemDecoration
import com.pritanor.android.smartechappinbox.views.SMTViewUtils
import com.pritanor.android.smartechappinbox.views.adapter.PaginationListener
import com.pritanor.android.smartechappinbox.views.adapter.SMTInboxNotificationAdapter

import java.lang.ref.WeakReference

/**
 * Implements SMTInboxContract.ViewSMTInbox, so the presenter calls back into the override methods
 * below. Several of them post their work through activity?.runOnUiThread, so that work is skipped
 * entirely while the fragment has no activity.
 */
class SMTInboxFragment : Fragment(), SMTInboxContract.ViewSMTInbox {

    /**
     * Root view inflated in onCreateView. Like the other lateinit views, reading it before
     * onCreateView throws.
     */
    private lateinit var mView: View
    /**
     * Assigned in onAttach and used to build the adapter, layout manager, presenter, progress
     * dialog and broadcast registration.
     */
    private lateinit var mContext: Context
    private lateinit var mMessageRecyclerView: RecyclerView

    private lateinit var mOptionMenu: AppCompatImageView
    private lateinit var mLayInboxRecyclerViewContainer: LinearLayout
    private lateinit var mLayLoadMoreContainer: LinearLayout

    private lateinit var progressBar: ProgressBar
    /**
     * Nullable and only used through safe calls, so a missing swipe-refresh layout silently
     * disables pull to refresh.
     */
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Holds the progress dialog shown by showLoading, so the next call can dismiss it before a new
     * one is created.
     */
    private var mAlertDialog: AlertDialog? = null

    private var presenter: SMTInboxContract.SMTInboxPresenter? = null
    private lateinit var chipGroup: ChipGroup

    /**
     * Set to true by the scroll listener while the user drags, and back to false when scrolling
     * goes idle.
     */
    var isUpdateViewStatus: Boolean = false

    /**
     * Read by the PaginationListener overrides. The presenter writes this flag through
     * setPaginationLoadingStatus.
     */
    var isLoading: Boolean = false
    var isLastPage: Boolean = false
    private lateinit var txtDataNotAvailableView: TextView

    /**
     * Read from the "disableBack" argument in onCreate and used by toggleBackButton to hide the
     * left toolbar area.
     */
    private var isDisableBack = false

    lateinit var btnLoadMore: Button

    /**
     * Registered in registerLocalBroadcast for three actions and unregistered in onDestroy. Every
     * received intent is passed to updateInboxMessage.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            SMTLogger.d("receiver", "Got message and action is " + intent.action + ": ")
            updateInboxMessage(context, intent)
        }
    }

    /**
     * Return adapter item's position
     *
     * @param messageId trid of the message
     * @return position of the matching item, or -1 if none
     */
    private fun getInboxItemPosition(messageId: String?): Int {
        // Linear search over the adapter's list that returns the first index whose payload trid
        // equals messageId. For trids [a, b, c] and messageId "b" it returns 1. A null or empty
        // id, a missing adapter or no match returns -1.
        var itemPos = -1
        if (messageId == null || messageId.isEmpty()) return itemPos
        val adapter = mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter
        val notificationList = adapter?.notificationList

        notificationList?.let {
            for (i in it.indices) {
                if (messageId == it[i].smtPayload.trid) {
                    itemPos = i
                    break
                }
            }
        }
        return itemPos
    }

    /**
     * Records the deleted event only when isRecordEvent is true, which is the swipe path.
     * Broadcast dismissals pass false. The item is read before removeItemAtPosition because
     * removal shifts every later item down by one.
     */
    private fun handleInboxDismissEvent(position: Int, isRecordEvent: Boolean) {
        try {
            if (isRecordEvent) {
                val adapter = mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter
                adapter?.getItemFromPosition(position)?.let {
                    context?.let { context ->
                        SMTAppInboxEventRecorder.getInstance(context).recordInboxEvent(
                                it.smtPayload.tridOriginal, null,
                                SMTInboxMessageStatus.DELETED.value, it.identity
                        )
                    }
                }
            }
            (mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter)?.removeItemAtPosition(
                    position
            )

            (mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter)?.itemCount?.let { itemCount ->
                setMessagesCounts(itemCount)
                // When the adapter's listSize drops below 1, the empty-state text is shown in
                // place of the container.
                if ((mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter)!!.listSize < 1) {
                    handleEmptyContainerVisibility(true)
                    handleInboxRecyclerContainerVisibility(false)
                }
            }
        } catch (e: Throwable) {
            // Any failure in the record, remove or recount steps is logged and swallowed, so a bad
            // position does not crash the screen.
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Needs mMessageRecyclerView bound and mContext set, which is why onCreateView calls it right
     * after the findViewById calls. It is also the only place the adapter is created, and all
     * other methods cast the adapter back to SMTInboxNotificationAdapter.
     */
    @SuppressLint("UseRequireInsteadOfGet")
    private fun setRecyclerviewProperties() {
        mMessageRecyclerView.layoutManager =
                LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        mMessageRecyclerView.addItemDecoration(SMTVerticalSpaceItemDecoration(20))
        mMessageRecyclerView.adapter = SMTInboxNotificationAdapter(mContext)
        mMessageRecyclerView.addOnScrollListener(object :
                PaginationListener(mMessageRecyclerView.layoutManager as LinearLayoutManager) {
            override fun isLastPage(): Boolean = this@SMTInboxFragment.isLastPage

            override fun isLoading(): Boolean = this@SMTInboxFragment.isLoading

            // A false value posts showLoadMoreButton to the UI thread; a true value hides the
            // button directly.
            override fun isRecylerViewScrollable(value: Boolean) {
                if (!value) activity?.runOnUiThread { showLoadMoreButton(this@SMTInboxFragment) }
                else btnLoadMore.visibility = View.GONE
            }

            // The listener itself only asks the presenter for the next PAGINATION page. The
            // isLoading and isLastPage overrides above supply the fragment's flags to
            // PaginationListener.
            override fun loadMoreItems() {
                presenter?.handleInboxMessageRequest(SMTInboxLocalRequestType.PAGINATION)
            }

            // Only the dragging and idle states are handled. Reaching idle re-runs the
            // viewed-status pass over the rows now fully on screen.
            override fun onScrollStateChangedRecyclerView(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> isUpdateViewStatus = true
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        isUpdateViewStatus = false
                        updateMessageViewStatus()
                    }
                }
            }
        })

        // One-shot listener: after the first layout it marks the initially visible rows as viewed.
        // It then removes itself so later layouts do not trigger another pass.
        mMessageRecyclerView.viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        updateMessageViewStatus()

                        // Remove the listener before proceeding
                        mMessageRecyclerView.viewTreeObserver
                                .removeOnGlobalLayoutListener(this)
                    }
                })

        // The system delete icon is passed to the swipe controller; the non-null assertion throws
        // if the drawable cannot be loaded.
        val drawable = ContextCompat.getDrawable(
                mContext, android.R.drawable.ic_menu_delete
        )

        val itemTouchHelper = ItemTouchHelper(
                SMTRecyclerSwipeController(object : SMTSwipeControllerActions() {
                    // A right swipe removes the row and records a deleted event, then asks the
                    // presenter to update the category filter and chips.
                    override fun onRightSwiped(position: Int) {
                        handleInboxDismissEvent(position, true)
                        presenter?.updateCategoryFilterAndChips()
                    }

                }, drawable!!)
        )

        itemTouchHelper.attachToRecyclerView(mMessageRecyclerView)

        // setHasFixedSize(true) tells RecyclerView that adapter content changes do not alter its
        // own size. The cache keeps up to 25 off-screen row views for reuse.
        mMessageRecyclerView.setHasFixedSize(true)
        mMessageRecyclerView.setItemViewCacheSize(25)
    }

    /**
     * For a refresh, all INBOX_MESSAGE rows are reloaded from the database, but the adapter list
     * is replaced only when the result is non-empty, so an empty result leaves the old list shown.
     * For other actions, the row is located by the "notification_trid" extra.
     */
    private fun updateInboxMessage(context: Context, intent: Intent) {
        try {
            val action = intent.action
            if (action == "com.gardatra.EVENT_INBOX_REFRESH") {
                SMTAppInboxDatabaseService.getInstance(WeakReference(context))
                        .getAllInboxMessages(SMTInboxMessageType.INBOX_MESSAGE.value)?.let {
                            if (it.isNotEmpty()) setRecylerViewAdapter(it)
                        }
            } else {
                val messageId = intent.extras?.getString("notification_trid")
                val itemPos = getInboxItemPosition(messageId)

                // A click passes itemPos to updateItemStatus with "clicked" without checking it
                // first; a dismiss only acts when the row was found.
                if (action == "com.gardatra.EVENT_PN_CLICKED") {
                    (mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter)?.updateItemStatus(
                            itemPos, "clicked"
                    )
                } else if (action == "com.gardatra.EVENT_PN_DISMISSED") {
                    // Removes the row without recording an event (isRecordEvent false).
                    if (itemPos > -1) handleInboxDismissEvent(itemPos, false)
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    private fun updateInboxMessageStatusToViewed(notifData: SMTInboxMessageData, index: Int) {
        try {
            // discard the other events if its dismissed or clicked //
            val status = SMTInboxUtility.getIntInboxStatusFromString(notifData.smtPayload.status)
            // Returns early for any status whose int value is above DELIVERED's, so clicked or
            // dismissed messages are not changed to viewed and get no viewed event.
            if (status > SMTInboxMessageStatus.DELIVERED.value) return
            (mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter)?.updateItemStatus(
                    index, "viewed"
            )

            // Writing the status onto the payload itself means the next visibility pass parses
            // "viewed" rather than the earlier status.
            notifData.smtPayload.status = "viewed"
            // Record the viewed event. //
            context?.let { context ->
                SMTAppInboxEventRecorder.getInstance(context).recordInboxEvent(
                        notifData.smtPayload.tridOriginal, null,
                        SMTInboxMessageStatus.VIEWED.value, notifData.identity
                )
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Update the message status to viewed for the messages which are visible on screen //
     */
    internal fun updateMessageViewStatus() {

        // Only completely visible rows count, so partly shown rows are not marked viewed. For
        // example, if rows 3 to 6 are fully on screen, indices 3, 4, 5 and 6 are processed. The 0
        // fallback applies only when the layout manager is not a LinearLayoutManager.
        val firstVisibleItemPosition =
                (mMessageRecyclerView.layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition()
                        ?: 0
        val lastVisibleItemPosition =
                (mMessageRecyclerView.layoutManager as? LinearLayoutManager)?.findLastCompletelyVisibleItemPosition()
                        ?: 0

        for (itemPos in firstVisibleItemPosition..lastVisibleItemPosition) {
            (mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter)?.getItemFromPosition(
                    itemPos
            )?.let {
                updateInboxMessageStatusToViewed(it, itemPos)
            }
        }
    }


    /**
     * @return : returns the presenter of Inbox
     */
    override fun getPresenter(): SMTInboxContract.SMTInboxPresenter? {
        return presenter
    }


    /**
     * method to change the visibility (VISIBLE/ GONE) of empty container when the content is empty
     *
     * @param status true/false
     */
    override fun handleEmptyContainerVisibility(status: Boolean) {
        // Shows or hides the "data not available" text.
        if (status) showView(txtDataNotAvailableView)
        else hideView(txtDataNotAvailableView)
    }

    /**
     * method to change the visibility (VISIBLE/ GONE) of InboxMessage RecyclerView Container
     *
     * @param status true/false
     */
    override fun handleInboxRecyclerContainerVisibility(status: Boolean) {
        // Shows or hides mLayLoadMoreContainer.
        if (status) showView(mLayLoadMoreContainer)
        else hideView(mLayLoadMoreContainer)
    }

    /**
     * method to unregister the receiver and clear the scroll listeners when the fragment is destroyed
     */
    override fun onDestroy() {
        // Unregisters from the same LocalBroadcastManager instance, obtained from mContext, that
        // registerLocalBroadcast used. It then drops the pagination scroll listener.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver)
        mMessageRecyclerView.clearOnScrollListeners()
        super.onDestroy()
    }

    /**
     * method to set presenter of current Inbox View
     *
     * @param presenter : presenter of Inbox
     */
    override fun setPresenter(presenter: SMTInboxContract.SMTInboxPresenter) {
        this.presenter = presenter
    }

    private fun hideView(view: View) {
        view.visibility = View.GONE
    }

    /**
     * These three action strings must match the comparisons in updateInboxMessage; any other
     * action would fall into its dismiss/click branch.
     */
    private fun registerLocalBroadcast() {
        try {
            val intentFilter = IntentFilter()
            intentFilter.addAction("com.gardatra.EVENT_PN_CLICKED")
            intentFilter.addAction("com.gardatra.EVENT_PN_DISMISSED")
            intentFilter.addAction("com.gardatra.EVENT_INBOX_REFRESH")

            LocalBroadcastManager.getInstance(mContext)
                    .registerReceiver(mMessageReceiver, intentFilter)
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /**
     * Empty body; it is called with the adapter's item count after every dismissal.
     */
    private fun setMessagesCounts(messageCount: Int) {
        // this is where we can set counts //
    }

    private fun setRecylerViewAdapter(notificationList: ArrayList<SMTInboxMessageData>) {
        try {
            // Posts the list to the UI thread; with no activity attached the list is dropped.
            activity?.runOnUiThread { refreshNotificationAdapter(notificationList, this) }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    private fun showView(view: View) {
        view.visibility = View.VISIBLE
    }

    /**
     * method to show/hide close/left button
     * condition - the button is hidden when back is disabled
     */
    private fun toggleBackButton() {
        // Looks up the left toolbar layout on each call and sets GONE or VISIBLE from
        // isDisableBack.
        if (isDisableBack) mView.findViewById<RelativeLayout>(R.id.toolbar_layout_left).visibility =
                View.GONE
        else mView.findViewById<RelativeLayout>(R.id.toolbar_layout_left).visibility = View.VISIBLE
    }

    /**
     * method to show the category filter view (popup window)
     *
     * @param popupWindow popUpWindow
     */
    override fun displayCategoryFilterView(popupWindow: PopupWindow) {
        // Anchors the popup directly below the toolbar option-menu icon.
        popupWindow.showAsDropDown(mOptionMenu)
    }

    /**
     * method to initialize categoryFilter chips
     *
     * @param categoryList        category Filters
     */
    override fun initCategoryFilter(categoryList: ArrayList<SMTInboxCategory>) {
        // Chips are rebuilt on the UI thread; nothing happens without an attached activity.
        try {
            activity?.let { activity ->
                activity.runOnUiThread { populateCategoryChips(this@SMTInboxFragment, activity, categoryList) }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Assigned here before onCreateView runs, which every later use of mContext relies on.
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        // Keeps the default false unless the "disableBack" key is present.
        if (bundle != null && bundle.containsKey("disableBack")) isDisableBack =
                bundle.getBoolean("disableBack", false)
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View? {
        // Inflated with a null parent, so the layout params of the XML root are not applied, as
        // the InflateParams suppression acknowledges.
        mView = inflater.inflate(R.layout.smt_inbox_fragment_layout, null)

        txtDataNotAvailableView = mView.findViewById(R.id.txtDataNotAvailableView)
        swipeRefreshLayout = mView.findViewById(R.id.swiperefreshLayout)
        mMessageRecyclerView = mView.findViewById(R.id.notifications_list)
        mLayInboxRecyclerViewContainer = mView.findViewById(R.id.layInboxRecyclerViewContainer)
        mLayLoadMoreContainer = mView.findViewById(R.id.container_button)
        mOptionMenu = mView.findViewById(R.id.toolbar_option_menu)
        progressBar = mView.findViewById(R.id.progressBarFragment)
        btnLoadMore = mView.findViewById(R.id.btnLoadMore)
        chipGroup = mView.findViewById(R.id.chipGroup)

        // The adapter and listeners are set up before fetchInboxData, so data arriving from the
        // presenter has an adapter to fill.
        setRecyclerviewProperties()
        // A new SMTInboxPresenter is created each time the view is created, replacing any earlier
        // one.
        setPresenter(SMTInboxPresenter(this, mContext))
        presenter?.fetchInboxData()

        mOptionMenu.setOnClickListener {
            onCategoryFilterClicked(this, it)
        }

        swipeRefreshLayout?.setOnRefreshListener {
            onPullToRefreshRequested(this)
        }

        // The receiver is registered here, each time the view is created, while onDestroy
        // unregisters it.
        registerLocalBroadcast()

        btnLoadMore.setOnClickListener {
            onLoadMoreClicked(
                    this, it
            )
        }

        return mView
    }

    /**
     * method to set adapter to the recyler view
     *
     * @param notificationList List of all inbox message
     */
    override fun setNotificationRecycleViewAdapter(notificationList: ArrayList<SMTInboxMessageData>) {
        setRecylerViewAdapter(notificationList)
    }

    override fun setPaginationLoadingStatus(status: Boolean) {
        // The value set here is what PaginationListener reads through isLoading().
        isLoading = status
    }

    /**
     * method to show error message
     *
     * @param message - error message
     */
    override fun showError(message: String) {
        // use message for displaying error
    }

    /**
     * method to show loader while loading
     *
     * @param active Visibility - Boolean
     */
    override fun showLoading(active: Boolean) {
        // The previous dialog is dismissed first so that only the latest reference is kept.
        // Passing false dismisses the stored dialog if there is one.
        if (active) {
            SMTViewUtils.dismissProgress(mAlertDialog)
            mAlertDialog = SMTViewUtils.showProgress(mContext, getString(R.string.inbox_loading))
        } else if (mAlertDialog != null) SMTViewUtils.dismissProgress(mAlertDialog)
    }

    override fun showPaginationLoader(status: Boolean) {
        // Posts to the UI thread because the progress bar is a view.
        activity?.runOnUiThread { updatePaginationLoader(this, status) }
    }

    override fun showPullToRefreshLoader(status: Boolean) {
        swipeRefreshLayout?.isRefreshing = status
    }

    /**
     * Helpers receive the fragment explicitly and reach its private members, such as btnLoadMore
     * and mLayLoadMoreContainer.
     */
    companion object {

        private fun onLoadMoreClicked(fragment: SMTInboxFragment, view: View) {
            fragment.presenter?.handleInboxMessageRequest(SMTInboxLocalRequestType.PAGINATION)
        }

        private fun onPullToRefreshRequested(fragment: SMTInboxFragment) {
            fragment.presenter?.handleInboxMessageRequest(SMTInboxLocalRequestType.PULLTOREFRESH)
        }

        private fun onCategoryFilterClicked(fragment: SMTInboxFragment, view: View) {
            fragment.presenter?.showCategoryFilterView()
        }

        private fun refreshNotificationAdapter(
                notificationList: java.util.ArrayList<SMTInboxMessageData>,
                fragment: SMTInboxFragment,
        ) {

            // An empty list shows the empty-state text; any non-empty list shows the container
            // instead.
            if (notificationList.isEmpty()) {
                fragment.handleEmptyContainerVisibility(true)
                fragment.handleInboxRecyclerContainerVisibility(false)
            } else {
                fragment.handleEmptyContainerVisibility(false)
                fragment.handleInboxRecyclerContainerVisibility(true)
            }

            // With 1 or 2 messages the load-more button and its container are forced visible. With
            // 3 or more, their visibility is left to the scroll listener. For example, 2 messages
            // means visible, while 5 means unchanged.
            if (notificationList.size >= 1 && notificationList.size < 3) {

                fragment.btnLoadMore.visibility = View.VISIBLE
                fragment.mLayLoadMoreContainer.visibility = View.VISIBLE

            }

            // An empty list hides both the button and its container.
            if (notificationList.size < 1) {
                fragment.btnLoadMore.visibility = View.GONE
                fragment.mLayLoadMoreContainer.visibility = View.GONE
            }
            (fragment.mMessageRecyclerView.adapter as SMTInboxNotificationAdapter)
                    .setMessages(notificationList)
            (fragment.mMessageRecyclerView.adapter as SMTInboxNotificationAdapter)
                    .notifyDataSetChanged()
        }

        private fun updatePaginationLoader(fragment: SMTInboxFragment, status: Boolean) {
            // Shows the inline progress bar while a page loads and removes it from the layout
            // otherwise.
            fragment.progressBar.visibility = if (status) View.VISIBLE else View.GONE
        }

        private fun populateCategoryChips(
                fragment: SMTInboxFragment,
                activity: FragmentActivity,
                categoryList: java.util.ArrayList<SMTInboxCategory>,
        ) {
            // Existing chips are cleared first, then CategoryChipController builds them from
            // categoryList against the fragment's root view.
            fragment.chipGroup.removeAllViews()
            CategoryChipController.initCategory(activity, fragment.mView, categoryList)
        }

        private fun showLoadMoreButton(fragment: SMTInboxFragment) {
            // Only makes the button visible; hiding is done by the scroll listener and
            // refreshNotificationAdapter.
            fragment.btnLoadMore.visibility = View.VISIBLE
        }
    }
}
