/*
 * Stand-in for the push SDK's inbox types (not served): the request kinds, message statuses and
 * types, the request a GardatraAppInbox fetch takes, the swipe actions and the list spacing.
 */
package com.pritanor.android.smartechappinbox.utility

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pritanor.android.smartechappinbox.network.listeners.SMTInboxCallback

enum class SMTInboxLocalRequestType { ALL, PAGINATION, PULLTOREFRESH }

enum class SMTInboxDataType { ALL, EARLIEST, LATEST }

/** Ordered as a message moves on; status is the word the database keeps. */
enum class SMTInboxMessageStatus(val value: Int, val status: String) {
    DELIVERED(1, "delivered"), VIEWED(2, "viewed"), READ(3, "clicked"), DELETED(4, "dismissed")
}

enum class SMTInboxMessageType(val value: Int) { INBOX_MESSAGE(1) }

enum class SMTAppInboxMessageType { INBOX_MESSAGE }

enum class SMTInboxNotificationType(val type: String) {
    CAROUSEL_PORTRAIT("carousel_portrait"), CAROUSEL_LANDSCAPE("carousel_landscape")
}

class SMTAppInboxRequestBuilder private constructor(
    val type: SMTInboxDataType, val callback: SMTInboxCallback?, val limit: Int, val categories: List<String>
) {
    class Builder(private val type: SMTInboxDataType) {
        private var callback: SMTInboxCallback? = null
        private var limit = 10
        private var categories: List<String> = emptyList()

        fun setCallback(callback: SMTInboxCallback) = apply { this.callback = callback }
        fun setLimit(limit: Int) = apply { this.limit = limit }
        fun setCategory(categories: List<String>) = apply { this.categories = categories }
        fun build() = SMTAppInboxRequestBuilder(type, callback, limit, categories)
    }
}

abstract class SMTSwipeControllerActions {
    abstract fun onRightSwiped(position: Int)
}

/** Leaves height pixels below each row. */
class SMTVerticalSpaceItemDecoration(private val height: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = height
    }
}
