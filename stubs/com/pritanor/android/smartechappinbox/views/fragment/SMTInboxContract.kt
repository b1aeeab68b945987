/*
 * Stand-in for the push SDK's inbox screen contract (not served): what SMTInboxFragment and
 * SMTInboxPresenter call on each other.
 */
package com.pritanor.android.smartechappinbox.views.fragment

import android.widget.PopupWindow
import com.pritanor.android.smartechappinbox.network.model.SMTInboxCategory
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTInboxLocalRequestType

/**
 * Declares what the inbox view and its presenter call on each other; being only interfaces, it
 * sets no call order.
 */
interface SMTInboxContract {
    interface ViewSMTInbox {
        fun getPresenter(): SMTInboxPresenter?
        fun setPresenter(presenter: SMTInboxPresenter)
        fun handleEmptyContainerVisibility(status: Boolean)
        fun handleInboxRecyclerContainerVisibility(status: Boolean)
        fun displayCategoryFilterView(popupWindow: PopupWindow)
        fun initCategoryFilter(categoryList: ArrayList<SMTInboxCategory>)
        fun setNotificationRecycleViewAdapter(notificationList: ArrayList<SMTInboxMessageData>)
        fun setPaginationLoadingStatus(status: Boolean)
        fun showError(message: String)
        fun showLoading(active: Boolean)
        fun showPaginationLoader(status: Boolean)
        fun showPullToRefreshLoader(status: Boolean)
    }

    interface SMTInboxPresenter {
        fun handleInboxMessageRequest(type: SMTInboxLocalRequestType)
        fun showCategoryFilterView()
        fun fetchInboxData()
        fun updateCategoryFilterAndChips()
    }
}
