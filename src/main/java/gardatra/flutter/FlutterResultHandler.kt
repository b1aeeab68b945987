/*
 * Receives the result of a Flutter method-channel call and acts on it according to callType. Types
 * 0 and 1 pass a non-empty reply to the adapter's mPebbleInterface, or log a failure. Any other
 * value only counts down a CountDownLatch. Each branch casts target, so its runtime type must
 * match callType.
 */
package gardatra.flutter

import com.pritanor.gardatra_px.PxflutterAdapter

import io.flutter.plugin.common.MethodChannel.Result
import io.hansel.core.logger.HSLLogger
import io.hansel.core.logger.LogGroup
import java.util.concurrent.CountDownLatch

/**
 * For callType 0 or 1, target must be a PxflutterAdapter; for any other value it must be a
 * CountDownLatch, or the casts below throw ClassCastException.
 */
class FlutterResultHandler(
    private val callType: Int,
    private val target: Any
) : Result {

    override fun success(result: Any?) {

        when (callType) {

            0 -> {
                // A null reply, a reply that is not a map, or an empty map counts as no response.
                if (result != null && result is Map<*, *> && result.isNotEmpty()) {
                    (target as PxflutterAdapter).mPebbleInterface?.onAnchorWidgetSuccess(result)
                } else {
                    // This goes through error, which for this call type only logs.
                    error("", "No response from findAnchorWidget", "")
                }

            }

            1 -> {
                // A blank string is rejected in the same way as null or a result that is not a
                // string.
                if (result != null && result is String && result.isNotBlank()) {
                    (target as PxflutterAdapter).mPebbleInterface?.onFlutterCaptureSuccess(result)
                } else {
                    error("", "No response from startScreenCapture", "")
                }
            }

            else -> {
                (target as CountDownLatch).countDown()
            }

        }

    }

    /**
     * For latch-backed calls, error counts the latch down just as success does, so a thread
     * awaiting it is released even when the call fails.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        when (callType) {
            0 -> HSLLogger.d("findAnchorWidget Error: $errorMessage", LogGroup.FM)
            1 -> {
                HSLLogger.d("startScreenCapture Error: $errorMessage", LogGroup.FM)
            }
            else -> {
                (target as CountDownLatch).countDown()
            }
        }
    }

    /**
     * As in error, call types 0 and 1 only log here, while other types release the latch.
     */
    override fun notImplemented() {
        when (callType) {
            0 -> HSLLogger.d("findAnchorWidget notImplemented", LogGroup.FM)
            1 -> {
                HSLLogger.d("startScreenCapture notImplemented", LogGroup.FM)

            }

            else -> {
                (target as CountDownLatch).countDown()
            }
        }
    }
}
