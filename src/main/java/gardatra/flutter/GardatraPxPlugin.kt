/*
 * Connects the Flutter engine to the Hansel SDK. On engine attach it builds a PxflutterAdapter
 * over the gardatra_px channel. It then registers the adapter with HanselTracker at once if Hansel
 * is already initialized; otherwise a HanselSyncCallback does this after the init sync. On
 * activity attach it keeps the Application weakly, and on engine detach it detaches the adapter.
 */
package gardatra.flutter

import android.app.Application

import com.pritanor.gardatra_px.PxflutterAdapter

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.hansel.hanselsdk.Hansel
import io.hansel.hanselsdk.HanselRequestType
import io.hansel.ujmtracker.HanselTracker

import java.lang.ref.WeakReference

import plugin.AppAware

class GardatraPxPlugin : FlutterPlugin, ActivityAware, AppAware {

    /// Adapter
    lateinit var flutterAdapter: PxflutterAdapter
        private set

    /**
     * Held weakly so that the plugin does not keep the Application alive; it stays null until an
     * activity attaches.
     */
    var application: WeakReference<Application>? = null
        private set

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(flutterPluginBinding.binaryMessenger, "gardatra_px")
        // Assign adapter
        flutterAdapter = PxflutterAdapter(channel)
        flutterAdapter.onAttach(flutterPluginBinding.applicationContext)
        flutterAdapter.setAppAware(this)

        // init flutter module
        if (HanselTracker.isHanselInitialized()) {
            HanselTracker.initFlutterModule(flutterAdapter.asFlutterInterface())
        } else {
            // Registration waits until Hansel reports its init request as synced;
            // HanselSyncCallback then reads flutterAdapter, which is assigned above.
            Hansel.setHanselSyncStateListener(
                HanselRequestType.init,
                HanselSyncCallback(this)
            )
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

        // Relies on onAttachedToEngine having run first; otherwise the lateinit adapter throws.
        flutterAdapter.onDetach()
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        application = WeakReference(binding.activity.application)
    }

    override fun onDetachedFromActivity() {
    }
}
