/*
 * The gardatra_base plug-in: holds the application context for its helpers (MainApplication sets
 * it at start) and, while attached to an engine, its channel `a` to the Dart side.
 */
package com.pritanor.gardatra_base

import android.content.Context

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class d_2 : FlutterPlugin {
    lateinit var a: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        a = MethodChannel(binding.binaryMessenger, "gardatra_base")
        attached = this
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        if (attached === this) attached = null
    }

    companion object {
        @JvmStatic
        lateinit var d: Context

        /** The instance on the running engine; null while no engine holds the plug-in. */
        @JvmStatic
        var attached: d_2? = null
    }
}
