/*
 * Listens for Hansel's sync result and registers the plugin's Flutter adapter with HanselTracker
 * only when the sync succeeds.
 */
package gardatra.flutter

import io.hansel.hanselsdk.HanselSyncStateListener
import io.hansel.ujmtracker.HanselTracker

class HanselSyncCallback(private val plugin: GardatraPxPlugin) : HanselSyncStateListener {

    override fun onHanselSynced(synced: Boolean) {
        if (synced) {
            HanselTracker.initFlutterModule(plugin.flutterAdapter.asFlutterInterface())
        }
    }
}
