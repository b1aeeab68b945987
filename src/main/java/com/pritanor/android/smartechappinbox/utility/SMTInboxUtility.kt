/*
 * Helpers for the app inbox. They turn a UTC publish timestamp into epoch milliseconds and then
 * into a relative phrase. They keep the current inbox settings in memory and persist their base
 * URL. They render HTML for the running API level and map server status strings to
 * SMTInboxMessageStatus codes. Settings live in one field of this object, so getInboxSettings
 * returns a default SMTAppInboxData until saveInboxSettings replaces it.
 */
package com.pritanor.android.smartechappinbox.utility

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned

import com.pritanor.android.inbox.SMTAppInboxData
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.preference.SMTPreferenceHelper
import com.pritanor.android.utility.SMTCommonUtility

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object SMTInboxUtility {

    private val TAG = SMTInboxUtility::class.java.simpleName
    private var smtAppInboxData = SMTAppInboxData()

    fun getFormattedTimeDifference(mPublishedTimeStamp: String?): String? {
        // A missing or unparseable timestamp becomes 0, so the difference is then measured from
        // the epoch.
        val publishedTime = convertStringDateToTimeStamp(mPublishedTimeStamp)
        return SMTCommonUtility.getDifferenceInWords(publishedTime, System.currentTimeMillis())
    }

    /**
     * Returns 0 for null, blank or unparseable input, and failures are only logged. For example,
     * 2022-06-03T04:56:59 gives 1654232219000.
     */
    internal fun convertStringDateToTimeStamp(mPublishedTimeStamp: String?): Long {

        var timeInMillis: Long = 0
        try {
            if (mPublishedTimeStamp != null && mPublishedTimeStamp.isNotBlank()) {
                try {
                    val date: Date?

                    // Timestamps are in UTC, e.g. 2022-06-03T04:56:59
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                    // With UTC set, the result does not depend on the device time zone.
                    // parse(String) stops after the seconds field, so a trailing suffix such as
                    // fractional seconds is ignored.
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    date = sdf.parse(mPublishedTimeStamp)

                    if (date != null) {
                        timeInMillis = date.time
                    }
                } catch (e: Throwable) {
                    SMTLogger.printStackTrace(e)
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }

        return timeInMillis
    }

    fun getInboxSettings(): SMTAppInboxData {
        return smtAppInboxData
    }

    fun saveInboxSettings(context: Context, smtAppInboxData: SMTAppInboxData) {
        // Only the base URL goes to preferences; the whole settings object is kept in memory only.
        this.smtAppInboxData = smtAppInboxData
        SMTPreferenceHelper.getAppPreferenceInstance(context, null).setString("smt_app_inbox_base_url", smtAppInboxData.base_url)
    }

    fun parseHtml(htmlString: String?): Spanned {
        // FROM_HTML_MODE_COMPACT is used from API 24 on, and older devices fall back to the
        // single-argument form.
        val result: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(htmlString, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(htmlString)
        }

        return result
    }

    fun getIntInboxStatusFromString(status: String): Int {
        // Matching is exact and case-sensitive, so a value like "Viewed" maps to DELIVERED. Note
        // that "dismissed" maps to DELETED and "clicked" maps to READ.
        return when (status) {
            "viewed" -> {
                SMTInboxMessageStatus.VIEWED.value
            }
            "dismissed" -> {
                SMTInboxMessageStatus.DELETED.value
            }
            "clicked" -> {
                SMTInboxMessageStatus.READ.value
            }
            else -> SMTInboxMessageStatus.DELIVERED.value
        }
    }
}
