/*
 * Handles method-channel replies in one of three ways, chosen by impl. Impl 0 handles the reply to
 * a deeplink action, impl 1 the reply to startWidgetTracking, and any other value the reply to
 * stopWidgetTracking. For impl 0, a success clears the Deeplink_action preferences, while errors
 * and notImplemented are only logged. For the tracking cases, a success result that is not exactly
 * Boolean true is passed on to error with a fixed message, so every outcome ends as a debug log
 * line.
 */
package com.pritanor.gardatra_base

import io.flutter.plugin.common.MethodChannel.Result as MethodResult

import android.content.Context
import android.util.Log

import io.hansel.core.logger.HSLLogger
import io.hansel.core.logger.LogGroup

// impl: 0 = deeplink action result, 1 = startWidgetTracking, other = stopWidgetTracking.
class ChannelResultHandler(private val impl: Int) : MethodResult {
    override fun notImplemented() {
        when(impl) {
            0 -> {
                Log.d("notImplemented", "notImplemented")
            }
            1 -> {
                HSLLogger.d("startWidgetTracking notImplemented", LogGroup.FM)
            }
            else -> {
                HSLLogger.d("stopWidgetTracking notImplemented", LogGroup.FM)
            }
        }
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        when(impl) {
            0 -> {
                if (errorMessage != null) {
                    Log.d("success111", errorMessage)
                }
            }
            1 -> {
                HSLLogger.d("startWidgetTracking Error: $errorMessage", LogGroup.FM)
            }
            else -> {
                HSLLogger.d("stopWidgetTracking Error: ${errorMessage}", LogGroup.FM)
            }
        }
    }

    override fun success(result: Any?) {
        when(impl) {
            0 -> {
                val preferences = GardatraHelper.context.getSharedPreferences(
                    "Deeplink_action",
                    Context.MODE_PRIVATE
                )
                // clear() removes every key in that preferences file, and apply() writes the
                // change asynchronously, so after a successful reply the stored deeplink action is
                // gone.
                preferences.edit().clear().apply()
                Log.d("success", "success")
            }
            1 -> {
                // A null result, false, or any non-Boolean value such as the string "true" counts
                // as no response.
                if (result is Boolean && result == true) {
                    return
                } else {
                    error("", "No response from startWidgetTracking", "")
                }
            }
            else -> {
                if (result is Boolean && result == true) {
                    return
                } else {
                    error("", "No response from stopWidgetTracking", "")
                }
            }
        }
    }
}
