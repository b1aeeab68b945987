/*
 * Stand-in for the push SDK's inbox scroll listener (not served). While scrolling it reports
 * whether the list can still scroll down, and asks for more once the last row shows (unless a
 * page is loading or the last page came); scroll state changes are handed on.
 */
package com.pritanor.android.smartechappinbox.views.adapter

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class PaginationListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
    abstract fun isLastPage(): Boolean
    abstract fun isLoading(): Boolean
    abstract fun isRecylerViewScrollable(value: Boolean)
    abstract fun loadMoreItems()
    abstract fun onScrollStateChangedRecyclerView(recyclerView: RecyclerView, newState: Int)

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        isRecylerViewScrollable(recyclerView.canScrollVertically(1))
        if (dy <= 0 || isLoading() || isLastPage()) return
        if (layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 1) loadMoreItems()
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        onScrollStateChangedRecyclerView(recyclerView, newState)
    }
}
