/*
 * Stand-in for the push SDK's common helpers (not served): relative time in words and bitmaps
 * from a file or a resource.
 */
package com.pritanor.android.utility

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.format.DateUtils

object SMTCommonUtility {
    fun getDifferenceInWords(time: Long, now: Long): String? =
        DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString()

    fun loadImageFromLocalStorage(path: String): Bitmap? = BitmapFactory.decodeFile(path)

    fun getBitmapFromResId(context: Context, resId: Int): Bitmap? = BitmapFactory.decodeResource(context.resources, resId)
}
