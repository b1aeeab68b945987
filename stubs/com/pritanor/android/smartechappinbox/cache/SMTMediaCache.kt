/*
 * Stand-in for the push SDK's inbox media cache (not served): files in the app's cache directory,
 * named by a prefix and the last part of their URL's path.
 */
package com.pritanor.android.smartechappinbox.cache

import android.content.Context
import java.io.File
import java.net.URL

class SMTMediaCache(context: Context) {
    private val directory = File(context.cacheDir, "smt_inbox_media")

    fun getNameFromUrl(url: URL): String = File(url.path).name

    fun getPossiblePath(url: URL, prefix: String): String = File(directory, prefix + getNameFromUrl(url)).path

    fun isCached(path: String) = File(path).isFile

    fun cacheFromLocalPath(localPath: String, cacheFileName: String) {
        directory.mkdirs()
        File(localPath).copyTo(File(directory, cacheFileName), overwrite = true)
    }
}
