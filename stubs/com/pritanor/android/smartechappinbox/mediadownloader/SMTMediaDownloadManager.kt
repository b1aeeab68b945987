/*
 * Stand-in for the push SDK's media downloader (not served): on its own thread it fetches each
 * carousel image of a message into the app's files, sets the items' local paths and tells the
 * listener on the main thread whether all came.
 */
package com.pritanor.android.smartechappinbox.mediadownloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.cache.SMTMediaCache
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import java.io.File
import java.net.URL

class SMTMediaDownloadManager {
    interface MediaDownloadListener {
        fun onDownloadSuccess(notification: SMTInboxMessageData)
        fun onDownloadFailed(notification: SMTInboxMessageData)
    }

    fun downloadMedia(context: Context, notification: SMTInboxMessageData, listener: MediaDownloadListener) {
        val main = Handler(Looper.getMainLooper())
        val cache = SMTMediaCache(context)
        Thread {
            val downloaded = try {
                notification.smtPayload.carousel.forEach { item ->
                    val url = URL(item.imgUrl)
                    val file = File(context.filesDir, "smt_media/${notification.smtPayload.trid}_${cache.getNameFromUrl(url)}")
                    file.parentFile!!.mkdirs()
                    url.openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                    item.mMediaLocalPath = file.path
                }
                true
            } catch (e: Exception) {
                SMTLogger.printStackTrace(e)
                false
            }
            main.post { if (downloaded) listener.onDownloadSuccess(notification) else listener.onDownloadFailed(notification) }
        }.start()
    }
}
