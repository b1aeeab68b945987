/*
 * Stand-in for the Hansel SDK's Flutter bridge (not served): what Hansel asks of the Flutter
 * module, and what the module reports back to Hansel.
 */
package io.hansel.flutter

interface PxflutterInterface {
    fun setPebbleInterface(pebbleInterface: PxPebbleInterface)
    fun startScreenCapture(activity: String, appVersion: String, screenName: String)
    fun startWidgetTracking(data: HashMap<String, String>)
    fun findAnchorWidget(data: HashMap<String, String>)
    fun stopWidgetTracking(data: HashMap<String, String>)
}

interface PxPebbleInterface {
    fun onAnchorWidgetSuccess(data: Map<*, *>)
    fun onAnchorWidgetPositionChange(data: Map<*, *>)
    fun onFlutterCaptureSuccess(data: String)
    fun onScreenChange(data: Map<String, Any>)
    fun disposeFlutterModule()
}
