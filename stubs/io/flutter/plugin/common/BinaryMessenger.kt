/*
 * Stand-in for the Flutter embedding (not served). The real messenger carries encoded messages
 * between Dart and the platform; here it holds each channel's handler by name, so a caller playing
 * the Dart side can send a method call on a named channel and read the reply (send), and it keeps
 * the calls the platform side sent to Dart with their reply callbacks (sentToDart), which the
 * Dart side answers.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    val sentToDart = ArrayList<Triple<String, MethodCall, MethodChannel.Result?>>()

    fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        handlers[channel] = handler
    }

    fun hasHandler(channel: String): Boolean = handlers[channel] != null

    /** Sends a call from the Dart side; with no handler on the channel the call is not implemented. */
    fun send(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), result)
    }
}
