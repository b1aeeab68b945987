/*
 * Stand-in for the push SDK's core (not served). initializeSdk keeps the application and
 * initialises Hansel, which the SDK carries, and registers its activity tracker;
 * trackAppInstallUpdateByGardatra compares the app's version with the one stored at the last start
 * and records "install" or "update" (nothing when unchanged) in the SDK's preferences.
 */
package com.pritanor.android

import android.app.Application
import android.content.Context
import io.hansel.hanselsdk.Hansel
import java.lang.ref.WeakReference

class Gardatra private constructor(private val context: Context) {
    var application: Application? = null
        private set

    fun initializeSdk(application: Application) {
        this.application = application
        SMTActivityLifecycleCallback.register(application)
        Hansel.initialize()
    }

    fun trackAppInstallUpdateByGardatra() {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        val last = prefs.getString("appVersion", null)
        if (last == version) return
        prefs.edit().putString("appVersion", version)
            .putString("lastAppEvent", if (last == null) "install" else "update").apply()
    }

    companion object {
        const val PREFS = "gardatra_sdk"
        private var instance: Gardatra? = null

        @JvmStatic
        fun getInstance(context: WeakReference<Context>): Gardatra =
            instance ?: Gardatra(context.get()!!.applicationContext).also { instance = it }
    }
}
