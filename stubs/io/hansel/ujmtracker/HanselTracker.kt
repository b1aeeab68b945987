/*
 * Stand-in for the Hansel SDK's tracker (not served): keeps the Flutter module it is given (and
 * hands it Hansel's pebble side), records logged events and tells the registered listeners of
 * each, with the Hansel data the event carries: the user's attributes and screen.
 */
package io.hansel.ujmtracker

import io.hansel.flutter.PxPebbleInterface
import io.hansel.flutter.PxflutterInterface
import io.hansel.hanselsdk.Hansel

object HanselTracker {
    var flutterModule: PxflutterInterface? = null
        private set
    val events = ArrayList<Triple<String, String, Map<String, Any>>>()
    private val listeners = ArrayList<HanselEventsListener>()

    /** Hansel's side of the Flutter module: keeps what Flutter reports. */
    object Pebble : PxPebbleInterface {
        var anchor: Map<*, *>? = null
            private set
        var capture: String? = null
            private set
        var screenChanges = 0
            private set

        override fun onAnchorWidgetSuccess(data: Map<*, *>) {
            anchor = data
        }

        override fun onAnchorWidgetPositionChange(data: Map<*, *>) {
            anchor = data
        }

        override fun onFlutterCaptureSuccess(data: String) {
            capture = data
        }

        override fun onScreenChange(data: Map<String, Any>) {
            screenChanges++
        }

        override fun disposeFlutterModule() {
            flutterModule = null
        }
    }

    @JvmStatic
    fun isHanselInitialized(): Boolean = Hansel.initialized

    @JvmStatic
    fun initFlutterModule(module: PxflutterInterface) {
        flutterModule = module
        module.setPebbleInterface(Pebble)
    }

    @JvmStatic
    fun registerListener(listener: HanselEventsListener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun logEvent(eventType: String, eventName: String, properties: HashMap<String, Any>): HashMap<String, Any?> {
        events.add(Triple(eventType, eventName, properties))
        val hanselData = HashMap<String, Any?>(Hansel.getUser().attributes)
        hanselData["screen"] = Hansel.screen
        listeners.forEach { it.onEvent(eventName, hanselData) }
        return hanselData
    }
}

fun interface HanselEventsListener {
    fun onEvent(event: String, hanselData: HashMap<String, Any?>)
}
