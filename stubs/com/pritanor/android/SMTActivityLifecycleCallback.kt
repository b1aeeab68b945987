/*
 * Stand-in for the push SDK's activity tracker (not served): the app is in the foreground while
 * one of its activities is started. Gardatra.initializeSdk registers a fresh one on the application.
 */
package com.pritanor.android

import android.app.Activity
import android.app.Application
import android.os.Bundle

class SMTActivityLifecycleCallback private constructor() : Application.ActivityLifecycleCallbacks {
    private var started = 0

    fun isAppInForeground() = started > 0

    override fun onActivityStarted(activity: Activity) {
        started++
    }

    override fun onActivityStopped(activity: Activity) {
        started--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    companion object {
        private var instance = SMTActivityLifecycleCallback()

        @JvmStatic
        fun getInstance() = instance

        fun register(application: Application) {
            instance = SMTActivityLifecycleCallback()
            application.registerActivityLifecycleCallbacks(instance)
        }
    }
}
