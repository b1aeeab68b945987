/*
 * Calls the optional pause and resume actions only when the lifecycle event is for the one
 * activity passed in. Events for any other activity, and every other lifecycle event, do nothing.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ActivityLifecycleDispatcher(
    @JvmField val activity: Activity,
    @JvmField val onPausedAction: (() -> Unit)?,
    @JvmField val onResumedAction: (() -> Unit)?
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {
        // The activity is matched with equals against the stored one. A null action turns the
        // event into a no-op.
        if (activity == this.activity) onPausedAction?.invoke()
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity == this.activity) onResumedAction?.invoke()
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}
}
