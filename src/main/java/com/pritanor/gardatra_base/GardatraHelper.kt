/*
 * The gardatra_base plug-in: holds the application context for its helpers (MainApplication sets
 * it at start) and, while attached to an engine, its channel to the Dart side.
 */
package com.pritanor.gardatra_base

import android.content.Context

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class GardatraHelper : FlutterPlugin {
    lateinit var channel: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "gardatra_base")
        attached = this
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        if (attached === this) attached = null
    }

    companion object {
        @JvmStatic
        lateinit var context: Context

        /** The instance on the running engine; null while no engine holds the plug-in. */
        @JvmStatic
        var attached: GardatraHelper? = null
    }
}
