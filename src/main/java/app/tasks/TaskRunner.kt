/*
 * Runs a deferred action behind a single Runnable, chosen by the integer kind fixed at
 * construction, with target cast to whatever type that branch expects. Kind 20 registers the
 * push SDK's inbox-click receiver on the application; the other kinds of this runner act on types
 * this program does not hold, and do nothing here. Instances keep only kind and target.
 */
package app.tasks

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.os.Build

/**
 * Each instance carries one action: kind picks the branch in run() and target is cast to that
 * branch's type, so a mismatched pair throws ClassCastException only when run.
 */
class TaskRunner(val kind: Int, val target: Any) : Runnable {

    override fun run() {
        when (kind) {

            20 -> run_20()
        }
    }

    private fun run_20() {
        (target as Application).let { application ->
            val filter = IntentFilter("com.gardatra.EVENT_PN_INBOX_CLICK")

            val receiver = com.pritanor.gardatra_base.InboxClickReceiver()

            // Only API levels above 33 (TIRAMISU) register with the export flag (the broadcast
            // comes from this app's own notifications); 33 and below register directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                application.registerReceiver(receiver, filter)
            }
        }
    }
}
