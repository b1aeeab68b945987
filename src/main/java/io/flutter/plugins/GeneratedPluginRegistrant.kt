/*
 * Registers this app's Flutter plug-ins on the engine, as Flutter's tool generates it.
 */
package io.flutter.plugins

import android.util.Log

import io.flutter.embedding.engine.FlutterEngine

import com.fenvalor.fenvalor.FenvalorPlugin
import com.pritanor.gardatra_base.GardatraHelper
import gardatra.flutter.GardatraPxPlugin

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        // Each plug-in is added in its own try, so one that throws is logged and the next is still
        // registered. Adding a plug-in invokes its onAttachedToEngine.
        try {
            flutterEngine.plugins.add(FenvalorPlugin())
        } catch (e: Exception) {
            Log.e("GeneratedPluginRegistrant", "Error registering plugin fenvalor", e)
        }
        try {
            flutterEngine.plugins.add(GardatraPxPlugin())
        } catch (e: Exception) {
            Log.e("GeneratedPluginRegistrant", "Error registering plugin gardatra_px", e)
        }
        try {
            // Attaching GardatraHelper creates its gardatra_base channel and makes it the attached
            // instance that InboxClickReceiver calls.
            flutterEngine.plugins.add(GardatraHelper())
        } catch (e: Exception) {
            Log.e("GeneratedPluginRegistrant", "Error registering plugin gardatra_base", e)
        }
    }
}
