/*
 * Stand-in for the Flutter embedding (not served): a native view shown inside the Flutter UI, the
 * factory that makes one for a view type, and the registry that keeps the factories by type. The
 * Dart side creates a view through createView, as Flutter's platform-views channel does.
 */
package io.flutter.plugin.platform

import android.content.Context
import android.view.View

interface PlatformView {
    fun getView(): View?
    fun onFlutterViewAttached(view: View) {}
    fun onFlutterViewDetached() {}
    fun onInputConnectionLocked() {}
    fun onInputConnectionUnlocked() {}
    fun dispose()
}

abstract class PlatformViewFactory {
    abstract fun create(context: Context?, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null

    /** Null when no factory is registered for the type. */
    fun createView(context: Context, viewTypeId: String, viewId: Int, args: Any?): PlatformView? =
        factories[viewTypeId]?.create(context, viewId, args)
}
