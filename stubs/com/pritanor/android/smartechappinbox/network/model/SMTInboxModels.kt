/*
 * Stand-in for the push SDK's inbox models (not served). A message's payload is the SDK push's
 * "smtPayload" JSON, read by Gson: the push's "message" is the inbox body.
 */
package com.pritanor.android.smartechappinbox.network.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

class SMTInboxMessageData(var smtPayload: SMTInboxPayload) {
    var identity: String? = null
    var mIsForInbox = false
    var mIsDownloadInProgress = false
}

class SMTInboxPayload {
    var trid = ""
    var tridOriginal = ""
    var status = "delivered"
    var type = ""
    var title = ""
    @SerializedName("message")
    var body = ""
    var subTitle = ""
    var publishedDate: String? = null
    var deeplink: String? = null
    var customPayload: JsonObject? = null
    @SerializedName("appInboxCategory")
    private var category = ""
    var carousel: ArrayList<SMTCarousel> = ArrayList()

    fun getAppInboxCategory() = category
}

class SMTCarousel {
    var imgTitle = ""
    var imgMsg = ""
    var imgDeeplink: String? = null
    var imgUrl: String? = null
    var mMediaLocalPath = ""
}

class SMTInboxCategory(val name: String, var state: Boolean, val position: Int)
