/*
 * Stand-in for the Flutter embedding (not served): an engine with its Dart executor and its plug-in
 * registry. It runs no Dart code and renders nothing; plug-ins are attached to it as Flutter does.
 */
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * Hands each plug-in, once per class, a binding of application context and messenger; unlike
 * Flutter's engine it runs no Dart and has no remove or destroy, so onDetachedFromEngine never
 * fires.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(
        FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger)
    )

    class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val plugins = LinkedHashMap<Class<*>, FlutterPlugin>()
        private var activity: ActivityPluginBinding? = null

        fun add(plugin: FlutterPlugin) {
            if (plugins.containsKey(plugin.javaClass)) return
            plugins[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(binding)
            activity?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }

        fun has(pluginClass: Class<out FlutterPlugin>): Boolean = plugins.containsKey(pluginClass)

        fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]

        fun attachToActivity(activity: Activity) {
            val activityBinding = ActivityPluginBinding(activity)
            this.activity = activityBinding
            plugins.values.forEach { (it as? ActivityAware)?.onAttachedToActivity(activityBinding) }
        }

        fun detachFromActivity() {
            activity = null
            plugins.values.forEach { (it as? ActivityAware)?.onDetachedFromActivity() }
        }
    }
}
