/*
 * Stand-in for the push SDK's logger (not served): lines at or above the debug level (Android's
 * Log priorities, 7 = assert only) go to logcat.
 */
package com.pritanor.android.logger

import android.util.Log

object SMTLogger {
    private var level = Log.VERBOSE

    @JvmStatic
    fun setDebugLevel(level: Int) {
        this.level = level
    }

    @JvmStatic
    fun d(tag: String, message: String) = log(Log.DEBUG, tag, message)

    @JvmStatic
    fun i(tag: String, message: String) = log(Log.INFO, tag, message)

    @JvmStatic
    fun e(tag: String, message: String) = log(Log.ERROR, tag, message)

    @JvmStatic
    fun printStackTrace(error: Throwable) = log(Log.ERROR, "SMT", Log.getStackTraceString(error))

    private fun log(priority: Int, tag: String, message: String) {
        if (priority >= level) Log.println(priority, tag, message)
    }
}
