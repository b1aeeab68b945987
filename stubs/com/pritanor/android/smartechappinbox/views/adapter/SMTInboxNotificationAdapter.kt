/*
 * Stand-in for the push SDK's inbox list adapter (not served): one row per message, carousel
 * messages in an SMTInboxCarouselView and the others in the plain SMTBaseView.
 */
package com.pritanor.android.smartechappinbox.views.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTInboxNotificationType
import com.pritanor.android.smartechappinbox.views.SMTBaseView
import com.pritanor.android.smartechappinbox.views.SMTInboxCarouselView

class SMTInboxNotificationAdapter(private val context: Context) :
    RecyclerView.Adapter<SMTInboxNotificationAdapter.Holder>() {

    class Holder(val view: SMTBaseView) : RecyclerView.ViewHolder(view)

    var notificationList = ArrayList<SMTInboxMessageData>()
        private set

    val listSize get() = notificationList.size

    fun setMessages(messages: List<SMTInboxMessageData>) {
        notificationList = ArrayList(messages)
    }

    fun getItemFromPosition(position: Int): SMTInboxMessageData? = notificationList.getOrNull(position)

    fun removeItemAtPosition(position: Int) {
        notificationList.removeAt(position)
        notifyItemRemoved(position)
    }

    fun updateItemStatus(position: Int, status: String) {
        getItemFromPosition(position)?.smtPayload?.status = status
    }

    override fun getItemCount() = notificationList.size

    override fun getItemViewType(position: Int): Int {
        val type = notificationList[position].smtPayload.type
        return if (SMTInboxNotificationType.entries.any { it.type == type }) CAROUSEL else PLAIN
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = if (viewType == CAROUSEL) SMTInboxCarouselView(context, null) else SMTBaseView(context, null)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.view.removeAllViews()
        holder.view.setNotificationData(notificationList[position])
    }

    private companion object {
        const val PLAIN = 0
        const val CAROUSEL = 1
    }
}
