/*
 * Turns callback results into log lines or error reports, with impl choosing one of six
 * behaviours. For impl 0, the input is a foreground payload map: it is logged, then passed with
 * the helper to the helper's runTask, and Unit is returned. For every other impl, the input is a
 * CallResult. Only a failed result has its exception sent to ErrorReporter under a fixed method
 * label. Successful results are dropped, and null is returned.
 */
package com.pritanor.gardatra_base

import android.util.Log

import androidx.camera.core.impl.l0_2

import app.channel.CallResult
import app.channel.DeviceOrientationManagerApi
import app.channel.ErrorReporter
import app.channel.ProxyApiHost

// impl selects the callback this instance stands for; target is the object it acts on.
class ErrorLoggingCallback(
    private val impl: Int,
    private val target: Any?,
) : (Any?) -> Any? {

    override fun invoke(input: Any?): Any? {
        // Any impl outside 0 to 4 falls through to the else branch, so impl 9, for example,
        // reports under the VideoRecordEventListener label.
        when (impl) {
            0 -> {
                // The cast throws ClassCastException if impl 0 receives anything that is not a
                // Map.
                val map = input as Map<*, *>
                Log.v("foreground mode payload :: ", "$map")
                val helper = target as GardatraHelper
                helper.runTask(l0_2(13, helper, map))
                return Unit
            }

            1 -> {
                val result = input as CallResult
                target as ProxyApiHost
                if (result.isFailure) {
                    ErrorReporter.report("Analyzer.analyze", result.exception!!)
                }
                return null
            }

            2 -> {
                val result = input as CallResult
                target as DeviceOrientationManagerApi
                if (result.isFailure) {
                    ErrorReporter.report("DeviceOrientationManager.onDeviceOrientationChanged", result.exception!!)
                }
                return null
            }

            3 -> {
                val result = input as CallResult
                target as ProxyApiHost
                if (result.isFailure) {
                    ErrorReporter.report("Observer.onChanged", result.exception!!)
                }
                return null
            }

            4 -> {
                val result = input as CallResult
                target as ProxyApiHost
                if (result.isFailure) {
                    ErrorReporter.report("SystemServicesManager.onCameraError", result.exception!!)
                }
                return null
            }

            else -> {
                val result = input as CallResult
                target as ProxyApiHost
                if (result.isFailure) {
                    ErrorReporter.report("VideoRecordEventListener.onEvent", result.exception!!)
                }
                return null
            }
        }
    }
}
