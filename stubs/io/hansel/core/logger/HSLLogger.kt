/*
 * Stand-in for the Hansel SDK's logger (not served): debug lines go to logcat while the debug
 * level is enabled, errors always.
 */
package io.hansel.core.logger

import android.util.Log

enum class LogGroup { FM }

enum class HSLLogLevel {
    min, mid, debug, all;

    private var enabled = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isEnabled() = enabled
}

object HSLLogger {
    @JvmStatic
    fun d(message: String, group: LogGroup) {
        if (HSLLogLevel.debug.isEnabled()) Log.d("Hansel-$group", message)
    }

    @JvmStatic
    fun e(message: String) {
        Log.e("Hansel", message)
    }
}
