/*
 * Stand-in for the push SDK's inbox row view (not served). It holds the message it shows; as a
 * plain row it shows the title and body, and a tap opens the message's deeplink. A click records
 * the clicked event and goes to SMTInboxNotificationHandler with the message's payload.
 */
package com.pritanor.android.smartechappinbox.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.pritanor.android.smartechappinbox.helpers.SMTAppInboxEventRecorder
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageStatus
import com.pritanor.android.smartechappinbox.utility.SMTInboxNotificationHandler
import com.pritanor.android.smartechappinbox.utility.SMTInboxUtility

open class SMTBaseView(context: Context, attr: AttributeSet?) : LinearLayout(context, attr) {
    lateinit var mNotificationData: SMTInboxMessageData

    init {
        orientation = VERTICAL
    }

    fun setData(notification: SMTInboxMessageData) {
        mNotificationData = notification
    }

    open fun setNotificationData(notification: SMTInboxMessageData) {
        setData(notification)
        setBackgroundShape()
        addView(TextView(context).apply { text = SMTInboxUtility.parseHtml(notification.smtPayload.title) })
        addView(TextView(context).apply { text = SMTInboxUtility.parseHtml(notification.smtPayload.body) })
        setOnClickListener { handleClick(mNotificationData.smtPayload.deeplink) }
    }

    fun setBackgroundShape() {
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 16f
        }
    }

    fun handleClick(deeplink: String?) {
        val payload = mNotificationData.smtPayload
        SMTAppInboxEventRecorder.getInstance(context)
            .recordInboxEvent(payload.tridOriginal, deeplink, SMTInboxMessageStatus.READ.value, mNotificationData.identity)
        payload.status = SMTInboxMessageStatus.READ.status
        SMTInboxNotificationHandler.handleNotificationClick(context, deeplink, payload.customPayload?.toString(), Gson().toJson(payload))
    }
}
