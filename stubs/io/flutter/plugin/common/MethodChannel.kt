/*
 * Stand-in for the Flutter embedding (not served): a named channel on a BinaryMessenger. Calls
 * from Dart reach the handler set here; calls to Dart are kept by the messenger, which is where
 * the Dart side of this host reads them.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.sentToDart.add(Triple(name, MethodCall(method, arguments), callback))
    }
}
